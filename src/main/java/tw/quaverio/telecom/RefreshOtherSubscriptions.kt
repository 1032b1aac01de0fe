/*
 * Refreshes every background SIM subscription in turn. For each one it reuses or registers a
 * shared TelephonyReader and takes a time-limited snapshot. It then merges that snapshot into the
 * UI state, plays data sounds for the default-data subscription, captures a replay frame and
 * queues a database row in the caller's list. The queued rows are written in one batch after the
 * loop. An active replay stops the work, and the finally block clears databaseRefreshInProgress on
 * every exit, including exceptions.
 */
package tw.quaverio.telecom

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainViewModel.refreshOtherSubscriptions(
    backgroundSubscriptions: List<SimSubscription>,
    allowDatabaseWrite: Boolean,
    snapshots: MutableList<DatabaseSnapshot>,
    defaultDataSubscriptionId: Int?
) {
    try { for (backgroundSubscription in backgroundSubscriptions) {
        // Breaking still reaches the batch write below, but that write also checks replayActive,
        // so nothing is recorded.
        if (replayActive) break
        val backgroundSubscriptionId = backgroundSubscription.subscriptionId
        val backgroundReader = databaseReaders[backgroundSubscriptionId] ?: run {
            val createdReader = TelephonyReader(
                context = getApplication(),
            )
            // Another refresh may have registered a reader first; keep that one and release ours.
            databaseReaders.putIfAbsent(backgroundSubscriptionId, createdReader)
                ?.also { createdReader.close() }
                ?: createdReader
        }
        // A timeout after 1800 ms, or a null snapshot, skips this subscription entirely, so it
        // gets no state update, frame or database row.
        val backgroundSnapshot = withTimeoutOrNull(1800L) {
            otherSubscriptionSnapshot(
                backgroundReader,
                backgroundSubscription,
                this@refreshOtherSubscriptions,
            )
        } ?: continue
        // Replay may have started while the snapshot was suspended, and the next iteration's check
        // then breaks.
        if (replayActive) continue
        val selectedSubscriptionId = _state.value.selectedSubscriptionId
        // The map keeps only non-selected subscriptions. For example, with selected 2, map {1, 2}
        // and background 3, the result is {1, 3}.
        if (selectedSubscriptionId == null ||
            backgroundSubscriptionId != selectedSubscriptionId
        ) {
            val current = _state.value
            _state.value = current.copy(
                otherSimSnapshots =
                    current.otherSimSnapshots
                        .filterKeys { id ->
                            selectedSubscriptionId == null ||
                                id != selectedSubscriptionId
                        }.toMutableMap()
                        .apply {
                            put(backgroundSubscriptionId, backgroundSnapshot)
                        },
            )
        }
        // Sounds play only when writes are allowed, and only for the default-data subscription.
        if (allowDatabaseWrite && defaultDataSubscriptionId == backgroundSubscriptionId) {
            dataSoundEvaluator.evaluate(
                events = dataSoundEventEvaluator.evaluate(
                    current = backgroundSnapshot,
                    subscriptionId = backgroundSubscriptionId,
                ),
                snapshot = backgroundSnapshot,
                subscriptionId = backgroundSubscriptionId,
                settings = settings.value,
            ).forEach(foregroundSoundPlayer::play)
        }
        // Nearby-scan-only snapshots get neither a replay frame nor a database row.
        if (allowDatabaseWrite && !backgroundSnapshot.isNearbyScanOnly) {
            captureReplayFrame(
                snapshot = backgroundSnapshot,
                subscriptionId = backgroundSubscriptionId,
                rrcStatus = RrcDisplayStatus.UNAVAILABLE,
                isNonDataSim = defaultDataSubscriptionId == null ||
                    backgroundSubscriptionId != defaultDataSubscriptionId,
                snrSupported = backgroundSnapshot.hasReadableSnr(),
                updateMapRadio = false,
            )
        }
        if (!backgroundSnapshot.isNearbyScanOnly) {
            snapshots +=
                DatabaseSnapshot(
                    snapshot = backgroundSnapshot,
                    subscriptionId = backgroundSubscriptionId,
                )
        }
    }
    // The list belongs to the caller and may already hold rows, and runCatching drops any failure
    // of the batch write.
    if (allowDatabaseWrite && !replayActive && snapshots.isNotEmpty()) {
        runCatching { stationDatabaseRepository.recordAll(snapshots, System.currentTimeMillis()) }
    }
    } finally {
        databaseRefreshInProgress.set(false)
    }
}
