/*
 * Lazily builds one shared StationDatabaseRepository using double-checked locking on a volatile
 * field, always from the application context rather than the caller's.
 */
package tw.quaverio.telecom

import android.content.Context

object StationDatabaseStore {
    @Volatile
    private var instance: StationDatabaseRepository? = null

    fun repository(context: Context): StationDatabaseRepository {
        return instance ?: synchronized(this) {
            instance ?: StationDatabaseRepository(context.applicationContext).also { instance = it }
        }
    }
}
