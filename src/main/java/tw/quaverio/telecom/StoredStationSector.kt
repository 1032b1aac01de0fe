/*
 * Immutable pairing of a PCI with one sector's center angle in degrees.
 */
package tw.quaverio.telecom

data class StoredStationSector(
    val pci: Int,
    val centerDegrees: Float
)
