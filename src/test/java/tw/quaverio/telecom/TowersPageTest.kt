package tw.quaverio.telecom

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TowersPageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Two SIMs (中華 on slot 1 as data SIM, 遠傳 on slot 2) seeing one LTE B3 cell: eNB 123456, PCI 123, RSRP -85. */
    private val phone = object : ExternalResource() {
        override fun before() {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            app.getSharedPreferences("app_identity", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_completed", true).commit()
            shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("466").setMnc("92").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("466").setMnc("01").buildSubscriptionInfo(),
            )
            ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
            val platform = app.getSystemService(TelephonyManager::class.java)
            listOf(1 to "46692", 2 to "46601").forEach { (subId, plmn) ->
                val manager = TelephonyManager(app, subId)
                shadowOf(manager).setNetworkOperator(plmn)
                shadowOf(manager).setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
                shadowOf(platform).setTelephonyManagerForSubscriptionId(subId, manager)
            }
            val cells = listOf<CellInfo>(servingCell())
            shadowOf(platform).setAllCellInfo(cells)
            shadowOf(platform).setCallbackCellInfos(cells)
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    private fun servingCell(): CellInfoLte = CellInfoLteBuilder.newBuilder()
        .setRegistered(true)
        .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder()
                .setMcc("466").setMnc("92")
                .setCi(123_456 * 256 + 12).setPci(123).setTac(12_345).setEarfcn(1750)
                .setBands(intArrayOf(3)).setBandwidth(20_000)
                .build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).setRsrq(-10).setRssnr(120).setTimingAdvance(3).build(),
        )
        .build()

    private fun waitForText(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tapAction(action: TowerActionId) {
        compose.onNodeWithTag("tower_action_${action.name}").performScrollTo().performClick()
    }

    @Test
    fun servingCellShowsBandPciAndRsrpAndPrivacyMasksTheEnb() {
        waitForText("123/0")
        compose.onNodeWithText("B03").assertExists()
        compose.onNodeWithText("-85").assertExists()
        compose.onNodeWithText("123456").assertExists()

        tapAction(TowerActionId.PRIVACY)
        waitForText("***456")
        compose.onNodeWithText("123456").assertDoesNotExist()
    }

    private fun textOf(tag: String): String =
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().firstOrNull()
            ?.config?.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    @Test
    fun simActionSwitchesToTheOtherSim() {
        compose.waitUntil(20_000) { textOf("towers_sim") == "SIM 1" && textOf("towers_carrier") == "中華電信" }

        tapAction(TowerActionId.SIM)
        compose.waitUntil(20_000) { textOf("towers_sim") == "SIM 2" && textOf("towers_carrier") == "遠傳電信" }
    }

    /** The replay intents the root sent the service since the last call, oldest first. */
    private fun replayIntentsSent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.action == "tw.quaverio.telecom.action.SET_REPLAY_ACTIVE" }.toList()

    private fun speedTestsRunning(viewModel: MainViewModel): Boolean =
        listOf("continuousDownloadSpeedTestJob", "continuousUploadSpeedTestJob").all { name ->
            (MainViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(viewModel) as Job?)?.isActive == true
        }

    @Test
    fun replayStartShowsTheControlsAndEndReturnsToLive() {
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Both speed tests on, at 1 Mbps so that any real transfer stays small.
        viewModel.updateSettings {
            it.copy(
                continuousDownloadSpeedTestEnabled = true, continuousDownloadSpeedTestRateLimit = SpeedTestRateLimit.MBPS_1,
                continuousUploadSpeedTestEnabled = true, continuousUploadSpeedTestRateLimit = SpeedTestRateLimit.MBPS_1,
            )
        }
        waitForText("123/0")
        compose.waitUntil(5_000) { speedTestsRunning(viewModel) }
        tapAction(TowerActionId.REPLAY)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("replay_controls").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("回放中").assertExists()
        // The service hears of the replay and says so in its notification.
        val started = replayIntentsSent().single()
        assertEquals(true, started.getBooleanExtra("replay_active", false))
        val service = Robolectric.buildService(BaseStationMonitorService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(466_001)
        assertEquals("基地台回放中", notification.extras.getString(Notification.EXTRA_TITLE))
        service.destroy()
        assertFalse(speedTestsRunning(viewModel))

        tapAction(TowerActionId.REPLAY)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("replay_controls").fetchSemanticsNodes().isEmpty() }
        waitForText("123/0")
        assertEquals(false, replayIntentsSent().single().getBooleanExtra("replay_active", true))
        // 結束回放 brings back the speed tests that are still switched on.
        compose.waitUntil(5_000) { speedTestsRunning(viewModel) }
        viewModel.stopContinuousSpeedTests()
    }

    @Test
    fun rrcKeepAliveShowsThePingTimeOfTheCustomAddress() {
        // A local listener on port 53 at a loopback address of its own stands in for the ping target.
        val address = InetAddress.getByName("127.0.53.7")
        val listener = ServerSocket(53, 10, address)
        thread(isDaemon = true) { runCatching { while (true) listener.accept().close() } }
        try {
            ViewModelProvider(compose.activity)[MainViewModel::class.java].updateSettings {
                it.copy(useCustomRrcPingAddress = true, customRrcPingAddress = address.hostAddress!!)
            }
            waitForText("123/0")
            tapAction(TowerActionId.RRC_KEEP_ALIVE)
            compose.waitUntil(20_000) {
                compose.onAllNodesWithTag("towers_rrc_ping").fetchSemanticsNodes()
                    .any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }.matches(Regex("Ping \\d+ ms")) }
            }
        } finally {
            listener.close()
        }
    }

    @Test
    fun dragReorderAndAreaMovesKeepTheOtherAreaInPlace() {
        val order = mutableStateOf(TowerActionId.entries.toList())
        val hidden = mutableStateOf(setOf(TowerActionId.PRIVACY))
        val dragX = mutableStateOf(0f)
        val dragY = mutableStateOf(0f)

        // SIM dragged 2.4 slots right lands after SAVE_PROJECT; the hidden PRIVACY keeps its place.
        reorderCurrentGroup(10f, order, hidden, order, dragX, TowerActionId.SIM, false, 24f)
        assertEquals(TowerActionId.REPLAY, order.value[0])
        assertEquals(TowerActionId.SIM, order.value[2])
        assertEquals(TowerActionId.PRIVACY, order.value[6])
        assertEquals(4f, dragX.value, 0.001f)

        moveToArea(order, hidden, hidden, order, dragX, dragY, TowerActionId.REPLAY, toOptional = true)
        assertEquals(setOf(TowerActionId.PRIVACY, TowerActionId.REPLAY), hidden.value)
        assertEquals(listOf(TowerActionId.PRIVACY, TowerActionId.REPLAY), order.value.filter { it in hidden.value })
        assertEquals(0f, dragX.value, 0.001f)
    }
}
