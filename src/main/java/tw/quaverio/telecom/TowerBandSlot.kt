/*
 * Groups a set of EARFCNs under one id and label.
 */
package tw.quaverio.telecom

internal data class TowerBandSlot(
    val id: String,
    val label: String,
    val earfcns: Set<Int>
)
