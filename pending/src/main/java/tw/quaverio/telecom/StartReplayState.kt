package tw.quaverio.telecom

internal fun MainViewModel.startReplayState(snapshot: ReplayHistorySnapshot?) {
    var started = false
    synchronized(replayStateLock) {
        // Only a pending preparation may start replay. Repeat calls return unchanged.
        if (!replayPreparing || replayActive) return
        replayPreparing = false
        val frames = snapshot?.frames.orEmpty()
        // A null or frameless snapshot clears replay instead of starting it.
        if (frames.isEmpty()) {
            _state.value = _state.value.copy(replay = ReplayUiState())
        } else {
            replayActive = true
            _state.value = _state.value.copy(
                replay = ReplayUiState(
                    active = true,
                    frames = frames,
                    visibleFrames = frames,
                    mapSamples = snapshot!!.mapSamples,
                    stationObservations = snapshot.stationEstimationObservations,
                    progress = 0f,
                    selectedIndex = frames.lastIndex,
                    networkSpeedSamples = snapshot.networkSpeedSamples
                )
            )
            started = true
        }
    }
    // These side effects run outside the lock and only once replay has actually started.
    if (started) {
        startReplayStationSolve()
        MapLocationRecorder.setReplayActive(true)
        stopRrcKeepAlive()
        stopContinuousSpeedTests()
        appendEvent(NetworkEventType.REPLAY_START)
    }
}
