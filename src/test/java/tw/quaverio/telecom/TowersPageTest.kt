/*
 * Drives MainActivity's towers page through Compose UI tests on Robolectric, with telephony
 * shadows seeded before the activity starts. The phone rule, chained outside the compose rule,
 * grants permissions, marks onboarding done and seeds two subscriptions that see one serving LTE
 * cell. Each test then polls semantics text or test tags for up to 20 s, taps actions by their
 * tower_action_ tag and, where needed, changes settings through the activity's MainViewModel.
 * Waits that need a fresh phone read also advance the test clock, and the drag test calls
 * reorderCurrentGroup and moveToArea directly on plain state.
 */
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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ServiceStateBuilder
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TowersPageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Two SIMs (中華 on slot 1 as data SIM, 遠傳 on slot 2) seeing one LTE B3 cell: eNB 123456, PCI 123, RSRP -85. */
    private val phone = object : ExternalResource() {
        // This runs before the compose rule launches the activity, so the page's first read
        // already sees the permissions, the completed onboarding and the seeded telephony.
        override fun before() {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            // commit writes the flag synchronously, before before() returns and the activity
            // starts.
            app.getSharedPreferences("app_identity", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_completed", true).commit()
            // Subscription 1 (MCC 466, MNC 92) is in slot 0 and subscription 2 (MNC 01) in slot 1.
            // The SIM test expects the page to start on the default data subscription 1.
            shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("466").setMnc("92").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("466").setMnc("01").buildSubscriptionInfo(),
            )
            ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
            val platform = app.getSystemService(TelephonyManager::class.java)
            // Each subscription gets its own TelephonyManager registered on the platform shadow,
            // reporting its own operator PLMN and an in-service state.
            listOf(1 to "46692", 2 to "46601").forEach { (subId, plmn) ->
                val manager = TelephonyManager(app, subId)
                shadowOf(manager).setNetworkOperator(plmn)
                shadowOf(manager).setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
                shadowOf(platform).setTelephonyManagerForSubscriptionId(subId, manager)
            }
            // The same single cell goes into both the all-cell-info list and the callback list, so
            // a direct query and a requested update report it alike.
            val cells = listOf<CellInfo>(servingCell())
            shadowOf(platform).setAllCellInfo(cells)
            shadowOf(platform).setCallbackCellInfos(cells)
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * phone is the outer rule, so its before() completes before the compose rule launches the
     * activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * The default cell ID 123_456 × 256 + 12 = 31_604_748 gives eNB 123456 and cell 12. With
     * primary false it builds a secondary-serving B7 10 MHz cell with the same PCI 123, TAC and
     * signal instead of the registered B3 20 MHz one.
     */
    private fun servingCell(eci: Int = 123_456 * 256 + 12, earfcn: Int = 1750, primary: Boolean = true): CellInfoLte = CellInfoLteBuilder.newBuilder()
        .setRegistered(primary)
        .setCellConnectionStatus(if (primary) CellInfo.CONNECTION_PRIMARY_SERVING else CellInfo.CONNECTION_SECONDARY_SERVING)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder()
                .setMcc("466").setMnc("92")
                .setCi(eci).setPci(123).setTac(12_345).setEarfcn(earfcn)
                .setBands(intArrayOf(if (primary) 3 else 7)).setBandwidth(if (primary) 20_000 else 10_000)
                .build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).setRsrq(-10).setRssnr(120).setTimingAdvance(3).build(),
        )
        .build()

    /**
     * Polls the semantics tree until some node's text equals this text exactly, and fails after 20
     * s.
     */
    private fun waitForText(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    // The page reads the phone again only after the refresh loop's 3 s delay on the Compose test
    // clock, which waitUntil moves one frame a poll; a slow run may not get there in 20 s, so each
    // poll here steps that clock by a second.
    private fun waitAcrossRefreshes(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(1_000); condition() }

    /**
     * The tag is tower_action_ plus the enum name, and scrolling first brings an action that sits
     * off screen into view before the click.
     */
    private fun tapAction(action: TowerActionId) {
        compose.onNodeWithTag("tower_action_${action.name}").performScrollTo().performClick()
    }

    @Test
    fun servingCellShowsBandPciAndRsrpAndPrivacyMasksTheEnb() {
        // The tests wait on 123/0 as the sign that the seeded cell has been read and drawn, and
        // the band, RSRP and full eNB come from the same cell.
        waitForText("123/0")
        compose.onNodeWithText("B03").assertExists()
        compose.onNodeWithText("-85").assertExists()
        compose.onNodeWithText("123456").assertExists()

        // With privacy on, only the last three eNB digits stay visible, and the unmasked number
        // must be gone from the tree.
        tapAction(TowerActionId.PRIVACY)
        waitForText("***456")
        compose.onNodeWithText("123456").assertDoesNotExist()
    }

    /**
     * Returns the text of the first node with the tag, pieces joined by ", ", or an empty string
     * when there is no such node, so a waitUntil condition just keeps polling.
     */
    private fun textOf(tag: String): String =
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().firstOrNull()
            ?.config?.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    @Test
    fun simActionSwitchesToTheOtherSim() {
        // Subscription 1 is the default data SIM with PLMN 46692, and one tap on the SIM action
        // must move to subscription 2 with 46601.
        compose.waitUntil(20_000) { textOf("towers_sim") == "SIM 1" && textOf("towers_carrier") == "中華電信" }

        tapAction(TowerActionId.SIM)
        compose.waitUntil(20_000) { textOf("towers_sim") == "SIM 2" && textOf("towers_carrier") == "遠傳電信" }
    }

    /** The replay intents the root sent the service since the last call, oldest first. */
    private fun replayIntentsSent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.action == "tw.quaverio.telecom.action.SET_REPLAY_ACTIVE" }.toList()

    /**
     * Reads two private Job fields of MainViewModel by reflection and is true only when both jobs
     * exist and are active. Renaming either field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private fun speedTestsRunning(viewModel: MainViewModel): Boolean =
        listOf("continuousDownloadSpeedTestJob", "continuousUploadSpeedTestJob").all { name ->
            (MainViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(viewModel) as Job?)?.isActive == true
        }

    @Test
    fun replayStartShowsTheControlsAndEndReturnsToLive() {
        // ViewModelProvider on the activity returns the instance held in the activity's
        // ViewModelStore, so settings changed here reach the page.
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Both speed tests on, at 1 Mbps so that any real transfer stays small.
        viewModel.updateSettings {
            it.copy(
                continuousDownloadSpeedTestEnabled = true, continuousDownloadSpeedTestRateLimit = SpeedTestRateLimit.MBPS_1,
                continuousUploadSpeedTestEnabled = true, continuousUploadSpeedTestRateLimit = SpeedTestRateLimit.MBPS_1,
            )
        }
        waitForText("123/0")
        // Both jobs must run before replay starts, or the assertFalse after replay would prove
        // nothing.
        compose.waitUntil(5_000) { speedTestsRunning(viewModel) }
        tapAction(TowerActionId.REPLAY)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("replay_controls").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("回放中").assertExists()
        // The service hears of the replay and says so in its notification.
        val started = replayIntentsSent().single()
        // Exactly one replay intent has gone out since the test began, and it carries
        // replay_active true.
        assertEquals(true, started.getBooleanExtra("replay_active", false))
        // Robolectric only records started services, so the service is built and started here by
        // hand with that intent (flags 0, start id 1). Its notification is then read by id 466_001
        // from the NotificationManager shadow.
        val service = Robolectric.buildService(BaseStationMonitorService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(466_001)
        assertEquals("基地台回放中", notification.extras.getString(Notification.EXTRA_TITLE))
        service.destroy()
        // Once replay has begun, neither speed-test job may still be active.
        assertFalse(speedTestsRunning(viewModel))

        // A second tap on the same action ends replay.
        tapAction(TowerActionId.REPLAY)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("replay_controls").fetchSemanticsNodes().isEmpty() }
        waitForText("123/0")
        // replayIntentsSent already drained the earlier intent, so single sees only the end
        // intent, which has replay_active false.
        assertEquals(false, replayIntentsSent().single().getBooleanExtra("replay_active", true))
        // 結束回放 brings back the speed tests that are still switched on.
        compose.waitUntil(5_000) { speedTestsRunning(viewModel) }
        // Stops the restarted jobs so that they do not keep running after the test.
        viewModel.stopContinuousSpeedTests()
    }

    @Test
    fun rrcKeepAliveShowsThePingTimeOfTheCustomAddress() {
        // A local listener on port 53 at a loopback address of its own stands in for the ping target.
        val address = InetAddress.getByName("127.0.53.7")
        // The listener takes port 53 with a backlog of 10 on the address that becomes the custom
        // ping target.
        val listener = ServerSocket(53, 10, address)
        // The loop accepts and closes until listener.close makes accept throw, which runCatching
        // swallows, ending the daemon thread.
        thread(isDaemon = true) { runCatching { while (true) listener.accept().close() } }
        try {
            // The switch and the address are set together, so the keep-alive pings this listener.
            ViewModelProvider(compose.activity)[MainViewModel::class.java].updateSettings {
                it.copy(useCustomRrcPingAddress = true, customRrcPingAddress = address.hostAddress!!)
            }
            waitForText("123/0")
            tapAction(TowerActionId.RRC_KEEP_ALIVE)
            // Any node tagged towers_rrc_ping whose text is Ping, then digits, then ms passes the
            // wait.
            compose.waitUntil(20_000) {
                compose.onAllNodesWithTag("towers_rrc_ping").fetchSemanticsNodes()
                    .any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }.matches(Regex("Ping \\d+ ms")) }
            }
        } finally {
            // Closing in finally also stops the accept thread when the wait times out.
            listener.close()
        }
    }

    @Test
    fun dragReorderAndAreaMovesKeepTheOtherAreaInPlace() {
        // The same state objects fill more than one parameter of reorderCurrentGroup and
        // moveToArea below.
        val order = mutableStateOf(TowerActionId.entries.toList())
        val hidden = mutableStateOf(setOf(TowerActionId.PRIVACY))
        val dragX = mutableStateOf(0f)
        val dragY = mutableStateOf(0f)

        // SIM dragged 2.4 slots right lands after SAVE_PROJECT; the hidden PRIVACY keeps its place.
        reorderCurrentGroup(10f, order, hidden, order, dragX, TowerActionId.SIM, false, 24f)
        assertEquals(TowerActionId.REPLAY, order.value[0])
        assertEquals(TowerActionId.SIM, order.value[2])
        assertEquals(TowerActionId.PRIVACY, order.value[6])
        // The leftover 4 is the 24 drag less the two slots of 10 that SIM moved.
        assertEquals(4f, dragX.value, 0.001f)

        // Moving REPLAY into the optional area adds it to hidden, puts it after PRIVACY in the
        // order and resets the horizontal offset.
        moveToArea(order, hidden, hidden, order, dragX, dragY, TowerActionId.REPLAY, toOptional = true)
        assertEquals(setOf(TowerActionId.PRIVACY, TowerActionId.REPLAY), hidden.value)
        assertEquals(listOf(TowerActionId.PRIVACY, TowerActionId.REPLAY), order.value.filter { it in hidden.value })
        assertEquals(0f, dragX.value, 0.001f)
    }

    /**
     * True when a node whose text equals this text has an ancestor with the tag, so a value can be
     * checked per row or section.
     */
    private fun shown(text: String, tag: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag(tag))).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the character ranges that carry a span style in the single node with this text. The
     * span end is exclusive, hence until, so a one-digit mark reads as i..i.
     */
    private fun markedDigits(text: String): List<IntRange> =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().single().config[SemanticsProperties.Text]
            .single().spanStyles.map { it.start until it.end }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun displaySettingsChangeTheCellValueCaRowsAndMarksAndUnusualDigitsAreMarked() {
        // Primary B3 (cell ID 12, sector 1) with a reported B7 secondary; the third reported width
        // (15 MHz) makes the classifier infer B1 EARFCN 525, which it numbers S1 by bandwidth.
        val platform = app.getSystemService(TelephonyManager::class.java)!!
        // This manager is the one the rule registered for subscription 1, and it now reports three
        // widths: 20, 15 and 10 MHz.
        shadowOf(platform.createForSubscriptionId(1)).setServiceState(
            ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE)
                .setDataRegState(ServiceState.STATE_IN_SERVICE).setCellBandwidths(intArrayOf(20_000, 15_000, 10_000)).build(),
        )
        // The NR cell, with NR-ARFCN 627_264, PCI 500 and SS-RSRP -95, brings in the NR-ARFCN
        // heading that is checked for overflow below.
        val nr = CellInfoNrBuilder.newBuilder()
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("466").setMnc("92").setNrarfcn(627_264).setPci(500).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-95).build())
            .build()
        // These three cells replace the rule's single-cell lists in both places.
        val cells = listOf(servingCell(), servingCell(eci = Int.MAX_VALUE, earfcn = 3400, primary = false), nr)
        shadowOf(platform).setAllCellInfo(cells)
        shadowOf(platform).setCallbackCellInfos(cells)
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]

        // Defaults: sector as Cell, the inferred row with its marks, S Cell order (reported S1).
        waitAcrossRefreshes { shown("525*", "lte_row_S2") && shown("3400", "lte_row_S1") }
        // By default the station shows 1, the sector from cell ID 12, rather than 12 itself.
        assertFalse(shown("12", "towers_station"))
        compose.onNode(hasText("1") and hasAnyAncestor(hasTestTag("towers_station"))).assertExists()
        val heading = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the heading's layout, which must fit
        // without visual overflow under native graphics at the 411 dp width set above.
        compose.onNodeWithText("NR-ARFCN").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(heading)
        assertFalse(heading.single().hasVisualOverflow)

        // Each setting is awaited before the next, and each check assumes the earlier settings
        // still hold. The frequency mode shows 12, bandwidth order swaps S1 and S2, hiding markers
        // drops the star, and turning inference off removes 525.
        viewModel.updateSettings { it.copy(cellDisplayMode = CellDisplayMode.SECTOR_AND_FREQUENCY) }
        compose.waitUntil(20_000) { shown("12", "towers_station") }
        viewModel.updateSettings { it.copy(caBandOrderPreference = CaBandOrderPreference.BANDWIDTH_RESOLUTION) }
        compose.waitUntil(20_000) { shown("525*", "lte_row_S1") && shown("3400", "lte_row_S2") }
        viewModel.updateSettings { it.copy(hideInferredMarkers = true) }
        compose.waitUntil(20_000) { shown("525", "lte_row_S1") }
        viewModel.updateSettings { it.copy(inferMissingCaBands = false) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("525").fetchSemanticsNodes().isEmpty() }

        // CHT eNB 139456 (second digit not 1 or 2, third digit 9) on cell ID 72 (sector 7).
        val unusual = listOf(servingCell(eci = 139_456 * 256 + 72))
        // The new cell, 139_456 × 256 + 72, replaces all three earlier ones, so the secondary and
        // NR rows go as well.
        shadowOf(platform).setAllCellInfo(unusual)
        shadowOf(platform).setCallbackCellInfos(unusual)
        waitAcrossRefreshes { compose.onAllNodesWithText("139456").fetchSemanticsNodes().isNotEmpty() }
        // Ranges 1..1 and 2..2 are the digits 3 and 9 of 139456, and 0..0 is the 7 of cell ID 72.
        assertEquals(listOf(1..1, 2..2), markedDigits("139456"))
        assertEquals(listOf(0..0), markedDigits("72"))
    }
}
