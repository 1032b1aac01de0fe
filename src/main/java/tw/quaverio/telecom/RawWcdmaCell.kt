package tw.quaverio.telecom

/** 3G/WCDMA 小区原始遥测，尚未持有地理位置。 */
internal data class RawWcdmaCell(
    val uarfcn: Int,
    val longCid: Long,
    val lac: Int,
    val psc: Int,
    val rssi: Int?,
    val rscp: Int?,
    val ecNo: Int?,
    val isRegistered: Boolean,
    val connectionStatus: Int,
)
