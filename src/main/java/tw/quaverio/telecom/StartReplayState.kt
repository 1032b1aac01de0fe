/*
 * Moves replay from preparing to active under replayStateLock and loads the snapshot into UI
 * state, then runs the follow-up actions outside the lock.
 */
package tw.quaverio.telecom

internal fun MainViewModel.startReplayState(snapshot: ReplayHistorySnapshot?) {
    var started = false
    synchronized(replayStateLock) {
        // Returns unless a prepare is pending and no replay is running, so a second or late call
        // does nothing.
        if (!replayPreparing || replayActive) return
        replayPreparing = false
        val frames = snapshot?.frames.orEmpty()
        // A null or frameless snapshot ends preparation with a default replay state.
        if (frames.isEmpty()) {
            _state.value = _state.value.copy(replay = ReplayUiState())
        } else {
            // Once this is set, the continuous speed test loops exit at their next check.
            replayActive = true
            _state.value = _state.value.copy(
                replay = ReplayUiState(
                    isActive = true,
                    frames = frames,
                    sourceFrames = frames,
                    mapSamples = snapshot!!.mapSamples,
                    stationEstimationObservations = snapshot.stationEstimationObservations,
                    stationSolveProgress = 0f,
                    selectedFrameIndex = frames.lastIndex,
                    networkSpeedSamples = snapshot.networkSpeedSamples
                )
            )
            started = true
        }
    }
    if (started) {
        startReplayStationSolve()
        MapLocationRecorder.setReplayActive(true)
        stopRrcKeepAlive()
        stopContinuousSpeedTests()
        appendEvent(NetworkEventType.REPLAY_START)
    }
}
