package tw.quaverio.telecom

/** 5G 小区原始遥测，尚未持有地理位置。 */
internal data class RawNrCell(
    val nrarfcn: Int,
    val pci: Int,
    val ssRsrp: Int?,
    val ssRsrq: Int?,
    val ssSinr: Int?,
    val isRegistered: Boolean,
    val connectionStatus: Int,
    val reportedBands: List<Int> = emptyList(),
    val nci: Long = -1L,
    val tac: Int = -1,
    val timingAdvance: Int? = null,
    val plmn: String? = null,
)
