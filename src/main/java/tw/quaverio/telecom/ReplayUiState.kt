/*
 * Holds the replay screen's immutable state and derives playback pacing from the frames' capture
 * timestamps. The median of the plausible gaps between frames sets a base time multiplier,
 * playbackRateStep scales it, and the frame delay is that gap divided by the scaled multiplier.
 */
package tw.quaverio.telecom

internal data class ReplayUiState(
    val isPreparing: Boolean = false,
    val isActive: Boolean = false,
    val frames: List<ReplayFrame> = emptyList(),
    val sourceFrames: List<ReplayFrame> = emptyList(),
    val mapSamples: List<LocationTrackSample> = emptyList(),
    val stationEstimationObservations: List<StationEstimationObservation> = emptyList(),
    val stationTimeline: ReplayStationTimeline? = null,
    val stationSolveProgress: Float? = null,
    val stationSolveFailed: Boolean = false,
    val networkSpeedSamples: List<NetworkSpeedSample> = emptyList(),
    val selectedFrameIndex: Int = 0,
    val isPlaying: Boolean = false,
    val skipStationaryGps: Boolean = false,
    val playbackRateStep: Int = 1,
    val importedProjectName: String? = null
) {
    /**
     * Null when selectedFrameIndex is out of range, including when frames is empty.
     */
    val selectedFrame: ReplayFrame?
        get() = frames.getOrNull(selectedFrameIndex)

    // Median of the plausible gaps between consecutive frames.
    private val basePlaybackIntervalMillis: Long
        get() {
            val intervals = frames.zipWithNext { previous, current ->
                current.capturedAtMillis - previous.capturedAtMillis
            }.filter { it in 250L..60_000L }.sorted()
            // Picks the lower middle for an even count: gaps 900, 1200, 3000 give index 1, so
            // 1200. With no gap between 250 and 60000 ms, it falls back to 1000.
            return intervals.getOrNull(intervals.lastIndex / 2) ?: 1_000L
        }

    /**
     * Rounds the base gap to the nearest whole second, at least 1; 1200 ms gives 1.
     */
    val basePlaybackTimeMultiplier: Int
        get() = ((basePlaybackIntervalMillis + 500L) / 1_000L).toInt().coerceAtLeast(1)

    val playbackTimeMultiplier: Int
        get() = basePlaybackTimeMultiplier * playbackRateStep

    /**
     * With a 1200 ms base gap and rate step 2, the delay is 1200 / 2 = 600 ms, clamped to
     * 80..5000.
     */
    val playbackFrameDelayMillis: Long
        get() = (basePlaybackIntervalMillis / playbackTimeMultiplier).coerceIn(80L, 5_000L)
}
