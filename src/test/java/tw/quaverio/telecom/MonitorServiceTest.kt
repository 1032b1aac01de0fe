/*
 * Starts BaseStationMonitorService the way the app does, then checks its foreground notification
 * and the replay frames it records. start() only queues an intent. The test takes that intent from
 * the shadow application and runs it through a Robolectric service controller. The service reads
 * the cells from seedChtLteCells and is expected to append frames for subscription 1 to
 * ReplayHistoryStore, which the saved running trial permits. The notification title and text are
 * read back under the id the service used for its foreground notification.
 */
package tw.quaverio.telecom

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun startedServicePostsTheCurrentStationAndRecordsAReplayFrameWhenWritesAreAllowed() {
        seedChtLteCells(context)
        // the test starts behind the write gate with a running trial
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // A trial checked a day ago, due again in a day, usable offline for three days and
        // expiring in a day, with no paid expiry and no tester grace.
        AppLicenseRepository.save(
            context,
            LicenseSnapshot(LicenseStatus.TRIAL, now - day, now + day, now + 3 * day, now + day, null, null),
        )

        BaseStationMonitorService.start(context, uiIsActive = false)
        // start only queued this intent; the controller below runs onCreate and then
        // onStartCommand with it.
        val intent = shadowOf(context as Application).nextStartedService
        val controller = Robolectric.buildService(BaseStationMonitorService::class.java, intent)
            .create()
            .startCommand(0, 1)
        assertEquals(466_001, shadowOf(controller.get()).lastForegroundNotificationId)

        val deadline = System.currentTimeMillis() + 15_000L
        // Polls for up to 15 s until the service has stored its first frame for subscription 1.
        while (ReplayHistoryStore.framesFor(context, 1).isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val frame = ReplayHistoryStore.framesFor(context, 1).first()
        assertEquals(1750, frame.snapshot.cells.first { it.role == CellRole.PRIMARY }.raw.earfcn)
        assertEquals(RrcDisplayStatus.CONNECTED, frame.rrcStatus)

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(466_001)
        assertEquals("${Carrier.CHT.displayName} B03 | 4G 2CA", notification.extras.getString(Notification.EXTRA_TITLE))
        // TAC | eNB | PCI | RSRP of the primary cell
        assertEquals("1000 | 100 | 100 | -85dBm", notification.extras.getString(Notification.EXTRA_TEXT))
        controller.destroy()
    }
}
