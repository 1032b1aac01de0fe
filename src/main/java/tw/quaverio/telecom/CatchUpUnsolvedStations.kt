/*
 * Finds LTE stations that have no position estimate yet but do have at least two fresh
 * timing-advance observations between 0 and 25. It asks MapLocationRecorder to re-solve them one
 * at a time, starting with the most recently observed. Requests are paced by the recorder's replay
 * flag and its pending-solve queue. On any failure it clears historicalCatchUpStarted under the
 * recorder lock.
 */
package tw.quaverio.telecom

import android.content.Context
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.catchUpUnsolvedStations(appContext: Context) {
    try {
        StationTaHistoryStore.initialize(appContext)
        val repository = StationDatabaseStore.repository(appContext)
        repository.initialize()
        // Only stations whose RAT is LTE qualify; keys pair plmn with enb, so duplicate stations
        // collapse in the set.
        val lteStationKeys = repository.stations.value
            .asSequence()
            .filter { it.rat == RadioAccessTechnology.LTE }
            .map { MapLocationRecorder.StationSolveKey(it.plmn, it.enb) }
            .toSet()
        val solvedKeys = repository.stations.value
            .asSequence()
            .filter { it.positionEstimates.isNotEmpty() }
            .map { MapLocationRecorder.StationSolveKey(it.plmn, it.enb) }
            .toSet()
        // A key needs at least two observations that pass this filter; for example, fresh values
        // 3, 30 and 7 leave two, which is enough.
        val candidates = StationTaHistoryStore.observations.value
            .asSequence()
            .filter { it.isTimingAdvanceFresh && it.timingAdvance in 0..25 }
            .groupBy { MapLocationRecorder.StationSolveKey(it.plmn, it.enb) }
            .asSequence()
            .filter { (key, stationObservations) ->
                key in lteStationKeys && key !in solvedKeys && stationObservations.size >= 2
            }
            .toList()
        // Sorting by each group's latest capturedAtMillis puts the most recently seen stations
        // first.
        val nextRuntimeSequences = candidates.toList().sortedByDescending { (_, observations) ->
            observations.maxOf { it.capturedAtMillis }
        }
        for ((key, _) in nextRuntimeSequences) {
            // Wait while a replay runs or the solve queue is busy.
            while (isActive && (MapLocationRecorder.replayActive || synchronized(MapLocationRecorder.lock) {
                    MapLocationRecorder.pendingStationSolves.size >= MapLocationRecorder.MAX_PENDING_CATCH_UP_SOLVES
                })) {
                delay(2_000L)
            }
            if (!isActive || !MapLocationRecorder.stationEstimationEnabled) {
                return
            }
            // Rechecks the live repository because a solve may have finished while the loop was
            // waiting.
            val alreadySolved = repository.stations.value.any {
                it.plmn == key.plmn && it.enb == key.enb && it.positionEstimates.isNotEmpty()
            }
            if (!alreadySolved) {
                MapLocationRecorder.requestStationReSolve(appContext, key, System.currentTimeMillis())
            }
            delay(MapLocationRecorder.CATCH_UP_SOLVE_INTERVAL_MILLIS)
        }
    } catch (throwable: Throwable) {
        if (throwable !is CancellationException) Log.e("MapLocationRecorder", "Historical station catch-up failed", throwable)
        // Clearing the flag on failure or cancellation lets catch-up be started again.
        synchronized(MapLocationRecorder.lock) {
            MapLocationRecorder.historicalCatchUpStarted = false
        }
        // Cancellation is rethrown after the flag reset, so the coroutine still ends as cancelled.
        if (throwable is CancellationException) throw throwable
    }
}
