/*
 * Runs the full MainActivity under Robolectric and walks through onboarding, navigation, the
 * licence gate and the startup announcement as a user would. Nodes are found by their visible text
 * or by test tags of the form 'page_' plus a page name. Several tests recreate the activity to
 * check that a choice was stored and read back, not just held in memory. State is set up either
 * through a repository before a recreate or by writing the view model's private flow through
 * reflection.
 */
package tw.quaverio.telecom

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuaverioTelecomAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, so each use asks the provider again for the activity current
     * at that moment, including after a recreate.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Skips the onboarding pager and puts off the location request. */
    private fun enterMainScreen() {
        compose.onNodeWithText("略過導覽").performClick()
        compose.onNodeWithText("稍後再說").performClick()
    }

    @Test
    fun firstLaunchShowsOnboardingAndEnterReachesTheTowersPage() {
        // The pager is expected to need exactly five '下一步' presses before '進入主畫面' is shown.
        repeat(5) { compose.onNodeWithText("下一步").performClick() }
        compose.onNodeWithText("進入主畫面").performClick()
        compose.onNodeWithText("稍後再說").performClick()
        compose.onNodeWithTag("page_TOWERS").assertExists()
        // Completion is kept: a new activity goes straight to the main screen.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("略過導覽").assertDoesNotExist()
        compose.onNodeWithTag("page_TOWERS").assertExists()
    }

    @Test
    fun everyBottomTabAndMenuEntryOpensItsPage() {
        enterMainScreen()
        // Each label is paired with the page name used in its tag, e.g. '地圖' → 'page_MAP'.
        for ((label, page) in listOf("地圖" to "MAP", "事件" to "EVENTS", "資料庫" to "DATABASE", "基地台" to "TOWERS")) {
            compose.onNodeWithText(label).performClick()
            compose.onNodeWithTag("page_$page").assertExists()
        }
        val menu = listOf(
            "基地台視覺化" to "STATION_VISUALIZATION", "頻譜資訊" to "SPECTRUM", "裝置與授權" to "DEVICE_AND_LICENSE",
            "進階功能" to "ADVANCED", "設定" to "SETTINGS", "隱私權政策" to "PRIVACY_POLICY", "問題回報" to "BUG_REPORT",
            "除錯資訊" to "DEBUG",
        )
        for ((label, page) in menu) {
            // The menu is opened again before each entry. performScrollTo brings entries lower in
            // the list into view before the click.
            compose.onNodeWithText("選單").performClick()
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.onNodeWithTag("page_$page").assertExists()
        }
    }

    @Test
    fun refusedLicenceLeavesWritesOffAndShowsTheExpiredDialog() {
        enterMainScreen()
        // The server last answered EXPIRED and cannot be reached now; the test starts behind the gate.
        val now = System.currentTimeMillis()
        AppLicenseRepository.save(
            compose.activity,
            LicenseSnapshot(LicenseStatus.EXPIRED, now - 1_000, now + 86_400_000, now + 86_400_000, now - 1_000, null, null),
        )
        // Writes are switched on first, so the false result below can only come from the stored
        // EXPIRED answer read after the recreate.
        viewModel.setLicenseAllowsWrites(true)
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("App 授權已到期").assertExists()
        var exported: Boolean? = null
        // The URI names no real provider. Only the callback's Boolean is checked, and it must be
        // false because writes are refused.
        viewModel.exportDatabase(compose.activity.contentResolver, Uri.parse("content://none/db.csv")) { exported = it }
        assertEquals(false, exported)
    }

    @Test
    fun startupAnnouncementShowsOnce() {
        val vm = viewModel
        // The real startup check cannot reach the flag host here; once it has finished, its result is
        // replaced by one carrying an announcement.
        compose.waitUntil(15_000) { vm.startupRemoteCheck.value.isFinished }
        // Reflection reaches the MutableStateFlow behind startupRemoteCheck. It is written only
        // after the real check has finished, so that check cannot overwrite the injected value.
        @Suppress("UNCHECKED_CAST")
        val check = MainViewModel::class.java.getDeclaredField("_startupRemoteCheck")
            .apply { isAccessible = true }.get(vm) as MutableStateFlow<StartupRemoteCheckState>
        check.value = StartupRemoteCheckState(true, AppStartupRemoteConfig(forcedUpdate = null, announcementToShow = "今晚系統維護"))
        compose.onNodeWithText("略過導覽").performClick()
        compose.onNodeWithText("今晚系統維護").assertExists()
        compose.onNodeWithText("確定").performClick()
        compose.onNodeWithText("稍後再說").performClick()
        // After the announcement is dismissed and the activity recreated, the main page shows
        // without it, so having shown it once must be remembered.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("page_TOWERS").assertExists()
        compose.onNodeWithText("今晚系統維護").assertDoesNotExist()
    }
}
