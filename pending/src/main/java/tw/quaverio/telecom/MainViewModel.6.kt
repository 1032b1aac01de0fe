package tw.quaverio.telecom

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AppUiState())
    private val _rrcKeepAliveActive = MutableStateFlow(false)
    val state: StateFlow<AppUiState> = _state

    @Volatile
    private var previousSnapshot: NetworkSnapshot? = null
    private val visibleEventEvaluator = NetworkEventEvaluator()
    private val neighborSignalHistory = mutableMapOf<NeighborSignalKey, NeighborSignalSample>()
    private val lteMetricHoldHistory = mutableMapOf<LteMetricHoldKey, LteMetricHold>()
    private val rrcStatusBySubscription = ConcurrentHashMap<Int, RrcDisplayStatus>()
    private val taReportingBySubscription = ConcurrentHashMap<Int, TaReportingEvidence>()
    private val rrcIdleObservationsBySubscription = ConcurrentHashMap<Int, Int>()

    @Volatile
    private var requestedSubscriptionId: Int? = null

    @Volatile
    private var replayActive = false

    @Volatile
    private var replayPreparing = false
    private val replayStateLock = Any()

    private var replayPreparationJob: Job? = null
    private var replayStationSolveJob: Job? = null
    private var replayStationSolveGeneration = 0L

    /**
     * Ignored while a replay is active. Otherwise the per-SIM history is cleared so that deltas
     * and held metrics never mix readings from two subscriptions.
     */
    fun selectSubscription(subscriptionId: Int, hasPermissions: Boolean) {
        if (replayActive) return
        requestedSubscriptionId = subscriptionId
        previousSnapshot = null
        visibleEventEvaluator.reset()
        neighborSignalHistory.clear()
        lteMetricHoldHistory.clear()
        rrcStatusBySubscription.remove(subscriptionId)
        taReportingBySubscription.remove(subscriptionId)
        rrcIdleObservationsBySubscription.remove(subscriptionId)
        val current = _state.value
        val nextOtherSimSnapshots = current.otherSimSnapshots
            .filterKeys { it != subscriptionId }
            .toMutableMap()
        // Keep the previously selected SIM's snapshot as an "other SIM" entry
        val demotedSnapshot = current.snapshot
            ?.takeUnless { it.isNearbyScanOnly }
            ?.takeIf { current.selectedSubscriptionId != subscriptionId }
        if (demotedSnapshot != null) {
            current.selectedSubscriptionId?.let { previousId ->
                nextOtherSimSnapshots[previousId] = demotedSnapshot
            }
        }
        _state.value = current.copy(
            snapshot = null,
            selectedSubscriptionId = subscriptionId,
            otherSimSnapshots = nextOtherSimSnapshots
        )
        refresh(hasPermissions)
    }

    fun startReplay() {
        // The flag and the request are taken under the lock, so a second call returns early and
        // the background load sees one consistent state.
        val request = synchronized(replayStateLock) {
            if (replayActive || replayPreparing) return
            val currentState = _state.value
            replayPreparing = true
            // Marks the replay as preparing until the history has been loaded
            _state.value = currentState.copy(
                replay = ReplayUiState(true)
            )
            ReplayStartRequest(
                subscriptionId = currentState.selectedSubscriptionId,
                fallbackSnapshot = currentState.snapshot,
                rrcStatus = currentState.rrcStatus,
                isNonDataSim = currentState.isNonDataSim,
                snrSupported = currentState.snrSupported
            )
        }
        // The history is read off the main thread. The result is applied on the main thread.
        replayPreparationJob = viewModelScope.launch(Dispatchers.Default) {
            // Any failure while loading yields null instead of throwing into the coroutine.
            val historyFrames = runCatching {
                ReplayHistoryStore.snapshotForReplay(getApplication(), request.subscriptionId).let { snapshot ->
                    if (snapshot.frames.isEmpty() && request.fallbackSnapshot != null) {
                        snapshot.copy(
                            frames = listOf(
                                ReplayFrame(
                                    capturedAtMillis = System.currentTimeMillis(),
                                    subscriptionId = request.subscriptionId,
                                    snapshot = request.fallbackSnapshot.copy(note = ""),
                                    rrcStatus = request.rrcStatus,
                                    isNonDataSim = request.isNonDataSim,
                                    snrSupported = request.snrSupported
                                )
                            )
                        )
                    } else {
                        snapshot
                    }
                }
            }.getOrNull()
            withContext(Dispatchers.Main.immediate) {
                applyReplaySnapshot(historyFrames)
            }
        }
    }

    private fun startImportedReplay(project: ReplayProjectData, sourceName: String): Boolean {
        synchronized(replayStateLock) {
            // Returns false without changing state when a replay is already running or preparing,
            // or when the project has no frames.
            if (replayActive || replayPreparing || project.frames.isEmpty()) return false
            // Prefers the latest frame from a data SIM and otherwise uses the last frame. Only
            // that SIM's frames are shown, starting at the newest.
            val activeFrame = project.frames.lastOrNull { !it.isNonDataSim } ?: project.frames.last()
            val activeFrames = project.frames
                .filter { it.subscriptionId == activeFrame.subscriptionId }
            replayActive = true
            _rrcKeepAliveActive.value = false
            clearRrcPing()
            stopContinuousSpeedTests()
            val currentState = _state.value
            _state.value = currentState.copy(
                selectedSubscriptionId = activeFrame.subscriptionId ?: currentState.selectedSubscriptionId,
                replay = ReplayUiState(
                    isActive = true,
                    frames = activeFrames,
                    sourceFrames = project.frames,
                    mapSamples = project.mapSamples,
                    stationObservations = project.stationEstimationObservations,
                    stationEstimateProgress = 0f,
                    speedSamples = project.networkSpeedSamples,
                    selectedIndex = activeFrames.lastIndex,
                    selectedSubscriptionLabel = sourceName.trim().ifBlank { "已導入回放專案" }
                )
            )
            appendEvent(NetworkEventType.REPLAY_START)
            MapLocationRecorder.setReplayActive(true)
            startReplayStationSolve()
            return true
        }
    }

    fun cycleReplaySubscription() {
        synchronized(replayStateLock) {
            val currentState = _state.value
            val replay = currentState.replay
            if (!replayActive || !replay.isActive) return
            // sourceFrames keeps every SIM's frames. Older states may only have frames, which are
            // then used instead.
            val sourceFrames = replay.sourceFrames.ifEmpty { replay.frames }
            val subscriptionIds = sourceFrames.map { it.subscriptionId }.distinct()
            if (subscriptionIds.size < 2) return
            val currentId = replay.selectedFrame?.subscriptionId
            val currentSlot = subscriptionIds.indexOf(currentId)
            // Rotates through SIMs in order of first appearance. With [A, B, C], B goes to C and C
            // wraps to A. An unknown current SIM starts at A.
            val nextId = if (currentSlot < 0) {
                subscriptionIds[0]
            } else {
                subscriptionIds[(currentSlot + 1) % subscriptionIds.size]
            }
            val filteredFrames = sourceFrames.filter { it.subscriptionId == nextId }
            if (filteredFrames.isEmpty()) return
            // Jump to the frame of the new SIM closest in time to the current one
            val targetTime = replay.selectedFrame?.capturedAtMillis
            // With no selected frame, the newest frame of the new SIM is used.
            val selectedIndex = targetTime?.let { time ->
                filteredFrames.indices.minByOrNull { index -> abs(filteredFrames[index].capturedAtMillis - time) }
            } ?: filteredFrames.lastIndex
            // Estimates belong to the previous SIM's frames, so they are dropped and playback
            // stops before a fresh solve.
            _state.value = currentState.copy(
                selectedSubscriptionId = nextId ?: currentState.selectedSubscriptionId,
                replay = replay.copy(
                    frames = filteredFrames,
                    sourceFrames = sourceFrames,
                    stationEstimates = null,
                    stationEstimateProgress = 0f,
                    isManualStationSolving = false,
                    selectedIndex = selectedIndex,
                    isPlaying = false
                )
            )
        }
        startReplayStationSolve()
    }

    private fun startReplayStationSolve() {
        val solveToken: Long
        val snapshot: ReplayUiState
        // Cancelling the old job and bumping the generation under the lock gives each solve a
        // unique token. A solve that finishes after a newer one has started can then be told apart
        // by its token.
        synchronized(replayStateLock) {
            replayStationSolveJob?.cancel()
            solveToken = ++replayStationSolveGeneration
            snapshot = _state.value.replay
        }
        replayStationSolveJob = viewModelScope.launch(Dispatchers.Default) {
            snapshot.solveReplayStation(solveToken)
        }
    }

    fun selectReplayFrame(index: Int) {
        synchronized(replayStateLock) {
            val currentState = _state.value
            if (!replayActive || !currentState.replay.isActive) return
            // With no frames, lastIndex is -1, so the upper bound is raised to 0. For example,
            // index 12 with 10 frames becomes 9.
            val nextIndex = index.coerceIn(0, currentState.replay.frames.lastIndex.coerceAtLeast(0))
            _state.value = currentState.copy(
                replay = currentState.replay.copy(
                    selectedIndex = nextIndex,
                    isPlaying = currentState.replay.isPlaying && nextIndex < currentState.replay.frames.lastIndex
                )
            )
        }
    }

}
