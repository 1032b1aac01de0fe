/*
 * Initializes the neighbor history store with the given app context.
 */
package tw.quaverio.telecom

import android.content.Context

private suspend fun initializeStationNeighborHistory(appContext: Context) {
    StationNeighborHistoryStore.initialize(appContext)
}
