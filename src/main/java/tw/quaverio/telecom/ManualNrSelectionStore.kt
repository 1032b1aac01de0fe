/*
 * Loads and saves manual NR profile choices in the station database repository under a
 * ManualNrSelectionKey; a null profile is passed to the repository as it is.
 */
package tw.quaverio.telecom

import android.content.Context

class ManualNrSelectionStore(context: Context) {
    private val stationDatabase = StationDatabaseStore.repository(context.applicationContext)

    fun load(key: ManualNrSelectionKey): TaiwanNrProfile? =
        stationDatabase.loadManualNrSelection(key)

    fun save(key: ManualNrSelectionKey, profile: TaiwanNrProfile?) {
        stationDatabase.saveManualNrSelection(key, profile)
    }
}
