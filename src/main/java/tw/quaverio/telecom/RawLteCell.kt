/*
 * One LTE cell's raw measurements; absent signal values are null, and sourceOrder defaults to
 * Int.MAX_VALUE when not given.
 */
package tw.quaverio.telecom

data class RawLteCell(
    val sourceOrder: Int = Int.MAX_VALUE,
    val earfcn: Int,
    val pci: Int,
    val eci: Long,
    val tac: Int,
    val bandwidthKhz: Int,
    val rsrp: Int?,
    val rsrq: Int?,
    val snrTenthDb: Int?,
    val timingAdvance: Int?,
    val isRegistered: Boolean,
    val connectionStatus: Int,
    val reportedBands: List<Int> = emptyList(),
)
