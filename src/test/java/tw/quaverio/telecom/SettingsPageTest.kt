/*
 * Checks that changes made on the settings page reach stored preferences and are read back, either
 * by a fresh AppSettingsRepository or after the activity is recreated. SettingsPageTest composes
 * SettingsPage alone with a new MainViewModel. SettingsFromMenuTest opens the page through
 * MainActivity's menu after seeding a licence snapshot before launch. Storage is always checked
 * through a newly built repository, not the one the page holds.
 */
package tw.quaverio.telecom

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runners.model.Statement
import org.junit.rules.TestRule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The page as the root shows it to a licence that allows full use. */
    private fun showPage(category: String) {
        // A new view model for each call. The category header is triggered by invoking its OnClick
        // semantics action directly, not through a touch gesture.
        val viewModel = MainViewModel(app)
        compose.setContent { SettingsPage(viewModel, allowsFullUse = true) }
        compose.onNode(hasText(category) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** A fresh repository reads the preference file, as the app does after it is recreated. */
    private fun storedSettings() = AppSettingsRepository(app).settings.value

    /**
     * Polls with substring matching for up to 15 s, because the ping result text appears only
     * after the ping has run.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun resetAfterConfirmRestoresDefaults() {
        showPage("測試")
        compose.onNode(hasText("使用自訂 RRC Ping 位址") and isToggleable()).performClick()
        // The switch is expected to be saved as soon as it is toggled, with no separate save step.
        assertTrue(storedSettings().useCustomRrcPingAddress)

        compose.onNodeWithText("重設預設值").performClick()
        compose.onNodeWithText("重設所有設定？").assertExists()
        // Settings reset only after the dialog's '重設' is pressed; the stored value must then equal
        // a default AppSettings().
        compose.onNodeWithText("重設").performClick()

        assertEquals(AppSettings(), storedSettings())
    }

    @Test
    fun customPingAddressIsSavedOnlyWhenItAnswers() {
        // The ping is a TCP connect to port 53; a loopback address of its own keeps the test apart.
        ServerSocket(53, 1, InetAddress.getByName("127.0.0.77")).use {
            showPage("測試")
            compose.onNode(hasText("IP 位址") and hasSetTextAction()).performTextReplacement("127.0.0.77")
            compose.onNodeWithText("測試並套用").performClick()
            waitForText("測試成功")
            // A successful answer both shows '測試成功' and stores the typed address.
            assertEquals("127.0.0.77", storedSettings().customRrcPingAddress)

            // Nothing listens at 127.0.0.78: the test fails and the saved address stays.
            compose.onNode(hasText("IP 位址") and hasSetTextAction()).performTextReplacement("127.0.0.78")
            compose.onNodeWithText("測試並套用").performClick()
            waitForText("測試失敗")
            assertEquals("127.0.0.77", storedSettings().customRrcPingAddress)
        }
    }
}

/** The settings page as the app opens it: 選單 › 設定. */
@RunWith(RobolectricTestRunner::class)
class SettingsFromMenuTest {
    /**
     * Not a rule by itself: it runs only inside the chain below, after the licence has been saved.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before the activity starts: an unexpired trial, as the licence server last answered; the test starts behind the gate. */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val now = System.currentTimeMillis()
                AppLicenseRepository.save(
                    ApplicationProvider.getApplicationContext(),
                    LicenseSnapshot(LicenseStatus.TRIAL, now, now + DAY, now + DAY, now + DAY, null, null),
                )
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun switchAndChoiceFromTheMenuPersistAndSurviveRecreation() {
        compose.onNodeWithText("略過導覽").performClick()
        compose.onNodeWithText("稍後再說").performClick()
        compose.onNodeWithText("選單").performClick()
        compose.onNodeWithText("設定").performScrollTo().performClick()
        compose.onNode(hasText("事件/資料庫") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasText("以中文顯示事件") and isToggleable()).performClick()
        compose.onNodeWithText(EventNewestPosition.TOP.label).performClick()

        // The values are first checked in storage. After the recreate, the switch and the chosen
        // option must show that stored state.
        val stored = AppSettingsRepository(compose.activity).settings.value
        assertTrue(stored.displayChineseEvents)
        assertEquals(EventNewestPosition.TOP, stored.eventNewestPosition)
        compose.activityRule.scenario.recreate()
        compose.onNode(hasText("以中文顯示事件") and isToggleable()).assertIsOn()
        compose.onNode(hasText(EventNewestPosition.TOP.label) and hasClickAction()).assertIsSelected()
    }

    private companion object {
        /**
         * Milliseconds in 24 hours: 24 × 60 × 60 × 1000.
         */
        const val DAY = 86_400_000L
    }
}
