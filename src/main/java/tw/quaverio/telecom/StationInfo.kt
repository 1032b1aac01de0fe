/*
 * Value record of one station's identifiers, where pci, timingAdvance and taText may be null.
 */
package tw.quaverio.telecom

data class StationInfo(
    val tac: Int,
    val enb: Long,
    val pci: Int?,
    val cell: Int,
    val rawCellId: Int,
    val timingAdvance: Int?,
    val taText: String?
)
