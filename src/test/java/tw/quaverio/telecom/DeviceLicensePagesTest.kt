package tw.quaverio.telecom

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceLicensePagesTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null in tests that start no server, which is why stopServer uses a safe call.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts a local server answering [routes] (path to JSON body) and returns its base URL. */
    private fun serve(routes: Map<String, String>, onRequest: (String) -> Unit = {}): String {
        // Port 0 lets the system choose a free port, which the returned base URL reads back from
        // the bound address.
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        routes.forEach { (path, body) ->
            started.createContext(path) { exchange ->
                onRequest(path)
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        started.start()
        server = started
        return "http://127.0.0.1:${started.address.port}"
    }

    @Test
    fun deviceAndLicensePageShowsTheSerialAndTheRefusedCheck() {
        // The licence server's host does not resolve here: every check fails as unreachable.
        val serial = ensureAppSerialNumber(app)
        val isChecking = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val snapshot = mutableStateOf<LicenseSnapshot?>(null)
        // The refresh function is built inside the composition so that rememberCoroutineScope ties
        // its checking coroutine to this content.
        compose.setContent {
            val refresh = RefreshLicenseFunction(
                rememberCoroutineScope(), isChecking, error, app, serial, snapshot, remember { mutableStateOf(false) },
            )
            DeviceAndLicensePage(serial, snapshot.value, isChecking.value, error.value, refresh, null, {}, {})
        }
        compose.onNodeWithText(serial).assertExists()
        compose.onNodeWithText("唯讀模式：僅能檢視，無法記錄或修改資料").assertExists()
        compose.onNodeWithText("無法連線至授權伺服器，請確認網路連線後再試。").assertDoesNotExist()

        compose.onNodeWithText("重新檢查").performScrollTo().performClick()
        // The click sets isChecking; the wait ends once the failed check clears it, with 20 s
        // allowed for the lookup to fail.
        compose.waitUntil(20_000) { !isChecking.value }
        compose.onNodeWithText("無法連線至授權伺服器，請確認網路連線後再試。").assertExists()
        compose.onNodeWithText("唯讀模式：僅能檢視，無法記錄或修改資料").assertExists()
        // A refused check saves no licence to the repository.
        assertNull(AppLicenseRepository.load(app))
    }

    @Test
    fun updateDownloadGoesFromIdleToReadyAndDismissReturnsToIdle() {
        // 300 000 bytes cycling through every byte value, so a truncated or reordered download
        // fails the array comparison.
        val apk = ByteArray(300_000) { it.toByte() }
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        started.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        started.start()
        server = started
        val state = mutableStateOf<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
        val job = mutableStateOf<Job?>(null)
        val requested = mutableStateOf<AppUpdateInfo?>(null)
        val revision = mutableStateOf(0)
        // Under Robolectric, Dispatchers.Main runs on the paused main looper, so the loop below
        // must idle the looper for the download's main-thread steps to run.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val info = AppUpdateInfo("v0.9.6", "http://127.0.0.1:${started.address.port}/app.apk")

        StartAppUpdateDownloadFunction(scope, state, job, requested, revision, app)(info)
        // The call sets Downloading before returning, before any byte is fetched.
        assertTrue(state.value is AppUpdateDownloadState.Downloading)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s. If the download never leaves Downloading, the cast below throws
        // instead of an assert failing.
        while (state.value is AppUpdateDownloadState.Downloading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val ready = state.value as AppUpdateDownloadState.Ready
        assertArrayEquals(apk, ready.apk.readBytes())
        assertEquals(info, requested.value)

        // Dismissing clears the Ready state back to Idle. The scope is then cancelled so no
        // coroutine outlives the test.
        DismissAppUpdateDownloadFunction(revision, job, state)()
        assertEquals(AppUpdateDownloadState.Idle, state.value)
        scope.cancel()
    }

    @Test
    fun privacyPageSwitchesBetweenSimpleAndFull() {
        // The page starts in its simple form; the two buttons below swap between the simple and
        // full texts.
        compose.setContent { PrivacyPolicyPage() }
        compose.onNodeWithText("先說重點：資料主要留在你的手機").assertExists()

        compose.onNodeWithText("檢視完整版隱私權政策").performScrollTo().performClick()
        compose.onNodeWithText("先說重點：資料主要留在你的手機").assertDoesNotExist()
        compose.onNodeWithText("開發者名稱：範例開發團隊").assertExists()

        compose.onNodeWithText("返回簡明版隱私權政策").performScrollTo().performClick()
        compose.onNodeWithText("先說重點：資料主要留在你的手機").assertExists()
        compose.onNodeWithText("開發者名稱：範例開發團隊").assertDoesNotExist()
    }

    @Test
    fun purchasePageListsMethodsFromAnUnpaidServerAndStaysUnpaid() {
        // Atomic because the server thread increments it while the test thread reads it in
        // waitUntil.
        val statusPolls = AtomicInteger()
        val base = serve(
            mapOf(
                "/v1/purchase/methods" to """{"ok":true,"methods":["Credit","TWQR"]}""",
                "/v1/purchase/create" to """{"order":{"merchantTradeNo":"T1","checkoutUrl":"http://127.0.0.1/checkout/T1",""" +
                    """"amountTwd":30,"licenseDays":30,"paymentMethod":"Credit","paymentEnvironment":"stage"}}""",
                "/v1/purchase/status" to """{"order":{"merchantTradeNo":"T1","status":"PENDING","paidLicenseExpiresAt":null}}""",
            ),
            onRequest = { if (it.endsWith("status")) statusPolls.incrementAndGet() },
        )
        // The payment server's paths, answered by the local server.
        val local: (URL) -> HttpURLConnection = { URL(base + it.path).openConnection() as HttpURLConnection }
        var paid = false
        compose.setContent {
            // openConnection maps each payment URL's path onto the local server, and onPaid only
            // records whether the page reported a payment.
            PurchaseLicensePage("AZT-TEST-0000-0000-0001", onPaid = { paid = true }, openConnection = local)
        }

        // The server's "Credit" and "TWQR" codes are shown under display names, so waiting for one
        // name shows the list has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TWQR 行動支付").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("信用卡一次付清").assertExists()

        compose.onNodeWithText("以信用卡付款").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("訂單編號：T1").fetchSemanticsNodes().isNotEmpty() }
        // Creating the order opens its checkout URL as an activity whose data is that URL.
        assertEquals("http://127.0.0.1/checkout/T1", shadowOf(app).nextStartedActivity?.dataString)

        // After two polls that both answer PENDING, the page still shows waiting, onPaid was never
        // called and no licence was saved.
        compose.waitUntil(20_000) { statusPolls.get() >= 2 }
        compose.waitForIdle()
        compose.onNodeWithText("狀態：等待付款").assertExists()
        assertFalse(paid)
        assertNull(AppLicenseRepository.load(app))
    }
}
