package tw.quaverio.telecom

import android.app.Application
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts a local server answering [routes] (path to JSON body) and returns its base URL. */
    private fun serve(routes: Map<String, String>, onRequest: (String) -> Unit = {}): String {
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
    fun privacyPageSwitchesBetweenSimpleAndFull() {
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
            PurchaseLicensePage("AZT-TEST-0000-0000-0001", onPaid = { paid = true }, openConnection = local)
        }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("TWQR 行動支付").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("信用卡一次付清").assertExists()

        compose.onNodeWithText("以信用卡付款").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("訂單編號：T1").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("http://127.0.0.1/checkout/T1", shadowOf(app).nextStartedActivity?.dataString)

        compose.waitUntil(20_000) { statusPolls.get() >= 2 }
        compose.waitForIdle()
        compose.onNodeWithText("狀態：等待付款").assertExists()
        assertFalse(paid)
        assertNull(AppLicenseRepository.load(app))
    }
}
