package tw.quaverio.telecom

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * All replay state changes read _state.value, copy it and write it back inside replayStateLock, so
 * concurrent calls cannot overwrite each other's update.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var previousSnapshot: NetworkSnapshot? = null

    @Volatile
    private var replayActive: Boolean = false
    private var replayStationSolveGeneration: Long = 0L
    private var replayStationSolveJob: Job? = null

    @Volatile
    private var suppressNextLiveSideEffects: Boolean = false
    private lateinit var foregroundAlertEvaluator: NetworkAlertEvaluator
    private lateinit var visibleEventEvaluator: NetworkEventEvaluator
    private lateinit var dataSoundEventEvaluator: NetworkEventEvaluator
    private lateinit var dataSoundEvaluator: NetworkSoundEvaluator
    private lateinit var replayStateLock: Any
    private lateinit var neighborSignalHistory: MutableMap<NeighborSignalKey, NeighborSignalSample>
    private lateinit var lteMetricHoldHistory: MutableMap<LteMetricHoldKey, LteMetricHold>
    private lateinit var rrcStatusBySubscription: ConcurrentHashMap<Int, RrcDisplayStatus>
    private lateinit var taReportingBySubscription: ConcurrentHashMap<Int, TaReportingEvidence>
    private lateinit var rrcIdleObservationsBySubscription: ConcurrentHashMap<Int, Int>
    private lateinit var _state: MutableStateFlow<AppUiState>
    val state: StateFlow<AppUiState>
        get() = _state

    /**
     * A direction of zero does nothing; any positive value steps forward and any negative value
     * steps back.
     */
    fun stepReplayFrame(direction: Int) {
        if (direction == 0) return
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive || replay.frames.isEmpty()) return
            val nextIndex = replayStepTarget(replay, direction)
            _state.value = current.copy(
                replay = replay.copy(
                    isPlaying = replay.isPlaying && nextIndex < replay.frames.lastIndex,
                    selectedFrameIndex = nextIndex
                )
            )
        }
    }

    fun toggleReplayStationaryGpsSkip() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive) return
            _state.value = current.copy(
                replay = replay.copy(skipStationaryGps = !replay.skipStationaryGps)
            )
        }
    }

    fun cycleReplayPlaybackRate() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive) return
            // Cycles 1, 2, 4, then back to 1; any other stored value also resets to 1.
            val nextStep = when (replay.playbackRateStep) {
                1 -> 2
                2 -> 4
                else -> 1
            }
            _state.value = current.copy(
                replay = replay.copy(playbackRateStep = nextStep)
            )
        }
    }

    fun advanceReplayPlayback() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive || !replay.isPlaying || replay.frames.size < 2) return
            val lastIndex = replay.frames.lastIndex
            val selectedIndex = replay.selectedFrameIndex.coerceIn(0, lastIndex)
            // Playback stops once the last frame is selected instead of wrapping around.
            if (selectedIndex >= lastIndex) {
                _state.value = current.copy(
                    replay = replay.copy(isPlaying = false)
                )
                return
            }
            val nextIndex = replayStepTarget(replay, 1)
            _state.value = current.copy(
                replay = replay.copy(
                    selectedFrameIndex = nextIndex,
                    isPlaying = nextIndex < lastIndex
                )
            )
        }
    }

    fun toggleReplayPlayback() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            // Playback needs at least two frames.
            if (!replayActive || !replay.isActive || replay.frames.size < 2) return
            if (replay.isPlaying) {
                _state.value = current.copy(
                    replay = replay.copy(isPlaying = false)
                )
                return
            }
            val selectedIndex = replay.selectedFrameIndex
            val lastIndex = replay.frames.lastIndex
            // Starting playback from the last frame restarts at frame 0, so play is never started
            // with nothing left to advance to.
            _state.value = if (selectedIndex >= lastIndex) {
                current.copy(
                    replay = replay.copy(
                        selectedFrameIndex = 0,
                        isPlaying = true
                    )
                )
            } else {
                current.copy(
                    replay = replay.copy(isPlaying = true)
                )
            }
        }
    }

    // Moves from the selected frame in the given direction, skipping stationary GPS frames;
    // falls back to the first or last frame when the edge is reached.
    private fun replayStepTarget(replay: ReplayUiState, direction: Int): Int {
        val lastIndex = replay.frames.lastIndex
        var current = replay.selectedFrameIndex.coerceIn(0, lastIndex)
        if (direction > 0) {
            while (true) {
                current += 1
                if (current !in 0..lastIndex) return lastIndex
                if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            }
        }
        while (direction <= 0) {
            current -= 1
            if (current !in 0..lastIndex) return 0
            if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            while (true) {
                current -= 1
                if (current !in 0..lastIndex) return 0
                if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            }
        }
        return current
    }

    private fun shouldSkipStationaryGpsFrame(replay: ReplayUiState, frameIndex: Int): Boolean {
        if (!replay.skipStationaryGps) return false
        val frame = replay.frames.getOrNull(frameIndex) ?: return false
        val nearest = nearestReplayGpsSample(replay, frame.capturedAtMillis)
        // A GPS fix within 5 s decides on its own: below 3 km/h counts as stationary, and a fix
        // with no speed does not.
        if (nearest != null && abs(nearest.capturedAtMillis - frame.capturedAtMillis) <= 5_000L) {
            return nearest.speedKmh != null && nearest.speedKmh < 3f
        }
        // Without a close fix, the frame is stationary when the fixes on either side are at most
        // 30 m apart. A frame before the first fix or after the last is never skipped.
        val neighbors = replayGpsSamplesAround(replay, frame.capturedAtMillis) ?: return false
        return replayGpsDistanceMeters(neighbors.first, neighbors.second) <= 30f
    }

    private fun nearestReplayGpsSample(
        replay: ReplayUiState,
        timestampMillis: Long
    ): LocationTrackSample? {
        if (replay.mapSamples.isEmpty()) return null
        val insertionIndex = firstIndexAtOrAfter(replay.mapSamples, timestampMillis)
        return listOfNotNull(
            replay.mapSamples.getOrNull(insertionIndex - 1),
            replay.mapSamples.getOrNull(insertionIndex)
        ).minByOrNull { sample -> abs(sample.capturedAtMillis - timestampMillis) }
    }

    private fun replayGpsSamplesAround(
        replay: ReplayUiState,
        timestampMillis: Long
    ): Pair<LocationTrackSample, LocationTrackSample>? {
        val insertionIndex = firstIndexAtOrAfter(replay.mapSamples, timestampMillis)
        val previous = replay.mapSamples.getOrNull(insertionIndex - 1) ?: return null
        val next = replay.mapSamples.getOrNull(insertionIndex) ?: return null
        return previous to next
    }

    /**
     * Binary search that assumes samples are sorted by capturedAtMillis ascending. It returns
     * samples.size when every sample is earlier. For times [10, 20, 30], 20 gives 1, 25 gives 2
     * and 40 gives 3.
     */
    private fun firstIndexAtOrAfter(samples: List<LocationTrackSample>, timestampMillis: Long): Int {
        var low = 0
        var high = samples.size
        while (low < high) {
            // ushr keeps the midpoint correct even if low + high overflows Int.
            val middle = (low + high) ushr 1
            if (samples[middle].capturedAtMillis < timestampMillis) {
                low = middle + 1
            } else {
                high = middle
            }
        }
        return low
    }

    private fun replayGpsDistanceMeters(
        previous: LocationTrackSample,
        next: LocationTrackSample
    ): Float {
        val result = FloatArray(1)
        Location.distanceBetween(
            previous.latitude,
            previous.longitude,
            next.latitude,
            next.longitude,
            result
        )
        return result[0]
    }

    fun endReplay(hasPermissions: Boolean, refreshNow: Boolean = true) {
        // Only the call that finds replay active resets state and returns true. A repeated call
        // returns early and skips the event and refresh below.
        val shouldRefresh = synchronized(replayStateLock) {
            if (!replayActive) return@synchronized false

            // Set before replayActive is cleared, under the same lock, so no reader sees replay
            // ended without this flag set.
            suppressNextLiveSideEffects = true
            previousSnapshot = null
            visibleEventEvaluator.reset()
            dataSoundEventEvaluator.reset()
            dataSoundEvaluator.reset()
            foregroundAlertEvaluator.reset()
            neighborSignalHistory.clear()
            lteMetricHoldHistory.clear()
            rrcStatusBySubscription.clear()
            taReportingBySubscription.clear()
            rrcIdleObservationsBySubscription.clear()
            replayActive = false
            replayStationSolveJob?.cancel()
            replayStationSolveJob = null
            replayStationSolveGeneration += 1L
            _state.value = _state.value.copy(replay = ReplayUiState())
            true
        }
        if (!shouldRefresh) return

        // These side effects run outside the lock, after the state is already reset.
        MapLocationRecorder.setReplayActive(false)
        appendEvent(NetworkEventType.REPLAY_END)
        if (refreshNow) {
            refresh(hasPermissions = hasPermissions)
        }
    }
}
