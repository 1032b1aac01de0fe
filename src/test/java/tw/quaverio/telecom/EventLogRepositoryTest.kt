/*
 * Checks that the event log appends, prunes by retention, clears, and persists each change, by
 * reading a second repository over the same context.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLogRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun appendsKeepsRetentionClearsAndReloads() {
        // A repository of this test's own: the process-wide NetworkEventStore may hold an earlier test's context.
        val log = EventLogRepository(context).apply { initialize(); clear(); initializeRetention(null) }
        val now = System.currentTimeMillis()
        // Five days before now, so the 3-day retention set below removes it while recent stays.
        val old = NetworkEvent(NetworkEventType.LTE_TAU, now - 5L * 24 * 60 * 60 * 1000, "TAC 100 -> 200")
        val recent = NetworkEvent(NetworkEventType.LTE_TAU, now, "TAC 200 -> 300")
        log.append(old)
        log.append(recent)
        // The assert below expects this third append to leave no entry in the list.
        log.append(NetworkEvent(NetworkEventType.LTE_TAU, now, "TAC 300 -> 65535"))
        assertEquals(listOf(old, recent), log.events.value)

        log.setRetention(3)
        assertEquals(listOf(recent), log.events.value)
        // A fresh repository loads the pruned list, so pruning is written to storage as well as to
        // the flow.
        assertEquals(listOf(recent), EventLogRepository(context).apply { initialize() }.events.value)

        log.clear()
        assertTrue(log.events.value.isEmpty())
        assertTrue(EventLogRepository(context).apply { initialize() }.events.value.isEmpty())
    }
}
