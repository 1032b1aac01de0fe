/*
 * Records one connection's time in milliseconds, its cell, pci and primary band.
 */
package tw.quaverio.telecom

data class StoredStationConnection(
    val connectedAtMillis: Long,
    val cell: Int,
    val pci: Int,
    val primaryBand: StoredBand
)
