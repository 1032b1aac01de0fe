/*
 * Drains the queue of stations waiting for a position re-solve, one key at a time, and writes
 * fresh estimates to the station repository. Each key and its current revision are taken under the
 * shared lock. When the queue is empty, stationSolveWorkerRunning is cleared under that same lock
 * and the worker exits. solveStation gathers timing-advance observations and nearby neighbor
 * signals for the station and runs the estimator. It drops the result if the revision changed
 * while it ran.
 */
package tw.quaverio.telecom

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import tw.quaverio.telecom.MapLocationRecorder.StationSolveKey
import tw.quaverio.telecom.MapLocationRecorder.lock
import tw.quaverio.telecom.MapLocationRecorder.pendingStationSolves
import tw.quaverio.telecom.MapLocationRecorder.replayActive
import tw.quaverio.telecom.MapLocationRecorder.stationSolveRevisions
import tw.quaverio.telecom.MapLocationRecorder.stationSolveWorkerRunning

internal suspend fun stationReSolveWorker(context: Context) {
    while (true) {
        // While replay is active and work is queued, the worker polls once a second instead of
        // solving.
        if (replayActive &&
            synchronized(lock) { pendingStationSolves.isNotEmpty() }
        ) {
            delay(1_000)
            continue
        }

        // Checking emptiness and clearing the running flag in one lock hold leaves no gap between
        // them for other lock holders.
        val request = synchronized(lock) {
            val nextKey = pendingStationSolves.firstOrNull()
            if (nextKey == null) {
                stationSolveWorkerRunning = false
                null
            } else {
                pendingStationSolves.remove(nextKey)
                nextKey to (stationSolveRevisions[nextKey] ?: 0L)
            }
        } ?: break

        val (key, revision) = request
        val startedAtNanos = System.nanoTime()
        // A failure is logged and the loop moves on, so one bad station does not stall the queue.
        runCatching { solveStation(context, key, revision) }
            .onSuccess {
                Log.d(
                    "MapLocationRecorder",
                    "Station re-solve ${key.plmn}/${key.enb} took " +
                        "${(System.nanoTime() - startedAtNanos) / 1_000_000} ms"
                )
            }
            .onFailure { error ->
                Log.e("MapLocationRecorder", "Station re-solve failed for ${key.plmn}/${key.enb}", error)
            }
    }
}

private fun solveStation(
    context: Context,
    key: StationSolveKey,
    requestedRevision: Long
) {
    val observations = StationTaHistoryStore.observations.value
        .filter { it.plmn == key.plmn && it.enb == key.enb }
    // With fewer than two observations nothing is solved.
    if (observations.size < 2) return
    val repository = StationDatabaseStore.repository(context)
    val neighborEvidence = StationNeighborHistoryStore.knownCells() +
        NeighborSignalEvidence.fromStoredStations(repository.stations.value)
    val knownNeighborCells = neighborEvidence
        .asSequence()
        .filter { it.plmn == key.plmn && it.enb == key.enb }
        .map { it.earfcn to it.pci }
        .toSet() + observations.map { it.earfcn to it.pci }

    val neighborObservations = mutableListOf<NeighborSignalObservation>()
    StationNeighborHistoryStore.observations().forEach { neighbor ->
        if (neighbor.plmn == key.plmn && neighbor.earfcn to neighbor.pci in knownNeighborCells &&
            observations.any { station ->
                NeighborSignalEvidence.distanceMeters(
                    neighbor.latitude,
                    neighbor.longitude,
                    station.latitude,
                    station.longitude
                ) <= 1200.0
            }
        ) {
            neighborObservations.add(neighbor)
        }
    }
    val estimates = StationPositionEstimator.estimate(
        observations = observations,
        neighborSignals = neighborObservations,
        knownCells = neighborEvidence
    )
        .filter { it.key.plmn == key.plmn && it.key.enb == key.enb }

    val revisionIsCurrent = synchronized(lock) {
        (stationSolveRevisions[key] ?: 0L) == requestedRevision
    }
    // A newer request bumps the revision, so stale estimates are dropped and that newer pass
    // writes instead.
    if (!revisionIsCurrent) return
    repository.recordStationPositionEstimates(estimates)
}
