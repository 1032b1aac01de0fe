/*
 * A captured location fix with its time and optional accuracy in meters.
 */
package tw.quaverio.telecom

data class NetworkMapPreviewLocation(
    val capturedAtMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
)
