package tw.quaverio.telecom

/** One LTE serving-cell observation paired with a GPS fix. */
data class StationEstimationObservation(
    val capturedAtMillis: Long,
    val gpsCapturedAtMillis: Long,
    val subscriptionId: Int?,
    val plmn: String?,
    val tac: Int,
    val enb: Long,
    val cell: Int,
    val pci: Int,
    val earfcn: Int,
    val timingAdvance: Int,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val bearingDegrees: Float?,
    val speedKmh: Float?,
    val auxiliaryRsrp: Int? = null,
    val auxiliaryRsrpEarfcn: Int? = null,
    val isTimingAdvanceFresh: Boolean = true,
    val timingAdvanceAgeMillis: Long = 0L,
)
