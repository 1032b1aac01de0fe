/*
 * Identifies a neighbor signal by subscription, EARFCN, PCI, ECI and TAC.
 */
package tw.quaverio.telecom

internal data class NeighborSignalKey(
    val subscriptionId: Int?,
    val earfcn: Int,
    val pci: Int,
    val eci: Long,
    val tac: Int
)
