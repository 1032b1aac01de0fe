/*
 * Groups a replay project's frames and map samples; observation and speed lists default to empty.
 */
package tw.quaverio.telecom

internal data class ReplayProjectData(
    val frames: List<ReplayFrame>,
    val mapSamples: List<LocationTrackSample>,
    val stationEstimationObservations: List<StationEstimationObservation> = emptyList(),
    val networkSpeedSamples: List<NetworkSpeedSample> = emptyList(),
)
