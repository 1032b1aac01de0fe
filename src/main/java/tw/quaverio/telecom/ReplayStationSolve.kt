/*
 * Builds the block that the view model launches to compute a replay's station timeline off the
 * main thread. Progress and the final result go into the view model's replay state under
 * replayStateLock. They are written only while the replay is still active and this solve's
 * generation is current, so a replaced or ended solve leaves the state alone. A failed build
 * publishes an empty timeline marked as failed, and cancellation publishes nothing.
 */
package tw.quaverio.telecom

import android.util.Log
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

internal fun replayStationSolve(
    replay: ReplayUiState,
    viewModel: MainViewModel,
    generation: Long,
): suspend CoroutineScope.() -> Unit = solve@{
    // Captured so the builder's progress callback can check this coroutine's cancellation.
    val coroutineContext = this.coroutineContext
    var station: ReplayStationTimeline
    var failed: Boolean
    try {
        station = ReplayStationTimelineBuilder.build(
            replay.frames,
            replay.mapSamples,
            replay.stationEstimationObservations
        ) { progress ->
            publishSolveProgress(coroutineContext, viewModel, generation, progress)
        }
        failed = false
    } catch (e: CancellationException) {
        return@solve
    } catch (exc: Throwable) {
        Log.e("MainViewModel", "Replay station solve failed", exc)
        station = ReplayStationTimeline.EMPTY
        failed = true
    }
    synchronized(viewModel.replayStateLock) {
        // Only publish the result if this solve is still the current one
        if (viewModel.replayActive && viewModel.replayStationSolveGeneration == generation) {
            val state = viewModel._state.value
            viewModel._state.value = state.copy(
                replay = state.replay.copy(
                    stationTimeline = station,
                    stationSolveProgress = 1.0f,
                    stationSolveFailed = failed,
                )
            )
        }
    }
}

private fun publishSolveProgress(
    coroutineContext: CoroutineContext,
    model: MainViewModel,
    generation: Long,
    progress: Float
) {
    // Throws on a cancelled job, which aborts the builder partway instead of letting it finish
    // work whose result would be thrown away.
    coroutineContext.ensureActive()
    synchronized(model.replayStateLock) {
        if (model.replayActive && model.replayStationSolveGeneration == generation) {
            val state = model._state.value
            model._state.value = state.copy(
                replay = state.replay.copy(
                    stationSolveProgress = progress,
                )
            )
        }
    }
}
