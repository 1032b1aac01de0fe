/*
 * Hands one neighbor scan batch to MapLocationRecorder for re-solving, using the application
 * context and the sample's capture time.
 */
package tw.quaverio.telecom

import android.content.Context

private suspend fun runNeighborReSolves(
    context: Context,
    scanBatch: List<NeighborSignalObservation>,
    sample: LocationTrackSample,
) {
    MapLocationRecorder.scheduleNeighborReSolves(
        context.applicationContext,
        scanBatch,
        sample.capturedAtMillis,
    )
}
