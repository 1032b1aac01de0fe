/*
 * One timestamped location fix with optional motion data and optional primary-cell LTE readings;
 * each nullable field may be absent.
 */
package tw.quaverio.telecom

data class LocationTrackSample(
    val capturedAtMillis: Long,
    val subscriptionId: Int?,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val accuracyMeters: Float?,
    val bearingDegrees: Float?,
    val speedKmh: Float?,
    val primaryBand: String?,
    val primaryEarfcn: Int?,
    val primaryPci: Int?,
    val primaryRsrp: Int?
)
