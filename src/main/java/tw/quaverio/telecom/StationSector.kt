/*
 * Holds one station sector's PCI and its center bearing in degrees.
 */
package tw.quaverio.telecom

data class StationSector(
    val pci: Int,
    val centerDegrees: Float
)
