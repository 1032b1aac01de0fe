/*
 * Holds one process-wide evaluator and lazily creates a single EventLogRepository with
 * double-checked locking on the application context.
 */
package tw.quaverio.telecom

import android.content.Context

object NetworkEventStore {
    val evaluator = NetworkEventEvaluator()

    @Volatile private var repositoryInstance: EventLogRepository? = null

    fun repository(context: Context): EventLogRepository =
        repositoryInstance ?: synchronized(this) {
            repositoryInstance ?: EventLogRepository(context.applicationContext).also {
                repositoryInstance = it
            }
        }
}
