/*
 * Renders single radio-related pages with createComposeRule and checks what they show against
 * faked platform state. Robolectric shadows stand in for permissions, subscriptions, the telephony
 * manager, the battery broadcast and the device build, and each is set before the page is
 * composed. The debug and lock tests then poll until text that appears after composition shows up.
 */
package tw.quaverio.telecom

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class RadioPagesTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun spectrumPageListsEachCarriersBands() {
        // With a null argument both carriers are expected. The checked strings are channel numbers
        // as the page formats them: single, paired with '/', or bracketed.
        compose.setContent { SpectrumPage(null) }

        compose.onNodeWithText("中華電信").assertExists()
        compose.onNodeWithText("遠傳電信").assertExists()
        compose.onNodeWithText("3650/3750").assertExists() // CHT B08 LTE
        compose.onNodeWithText("[37900/40540]").assertExists() // FET TDD block
        compose.onNodeWithText("630912").assertExists() // CHT n78
        compose.onNodeWithText("10762/10787").assertExists() // CHT WCDMA
    }

    @Test
    fun debugPageShowsTheReportOfARefreshAndTheBatteryTemperature() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // One active subscription, id 1 in slot 0, with MCC 466 and MNC 92, is made the default
        // data subscription. Its PLMN matches the '46692' set as network operator below.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("466").setMnc("92").buildSubscriptionInfo()
        )
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperator("46692")
            // The framework answers the cell-info request (with no cells).
            setCallbackCellInfos(emptyList())
        }
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 must appear as '31.5 °C'. A
        // sticky broadcast stays available to a later registerReceiver call.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        val viewModel = MainViewModel(app)

        compose.setContent { DebugPage(viewModel, "AZT-TEST") }
        // hasPermissions = true matches the permissions granted above, and the call comes only
        // after the page is composed.
        viewModel.refresh(hasPermissions = true)

        // The report is only read while the page asks for it.
        // The reader's framework callbacks arrive on the main looper.
        compose.waitUntil(10_000) {
            // Each poll drains the main looper so that queued callbacks run. Without this the
            // condition could stay false until the 10 s timeout.
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.state.value.snapshot?.debugReport.orEmpty().isNotEmpty()
        }
        compose.onNodeWithText("networkOperator=46692", substring = true).assertExists()
        compose.onNodeWithText("電池溫度：31.5 °C").assertExists()
        compose.onNodeWithText("序號：AZT-TEST").assertExists()
    }

    @Test
    fun lteLockPageInvertsTheBandSelectionAndShowsTheNotConnectedRefusal() {
        // A phone in the band catalogue: only the missing Shizuku connection can refuse the lock.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S9310")
        compose.setContent { LteLockPage(subscriptionId = 1, homePlmn = "46692") }

        compose.onNodeWithText("尚未啟用 Shizuku").assertExists()
        // The toggle labelled '[1400]' starts off. After '反選' inverts the selection, it and the
        // one labelled '[500]' must both be on.
        val band3 = compose.onNode(hasText("[1400]") and isToggleable())
        band3.assertIsOff()
        compose.onNodeWithText("反選").performScrollTo().performClick()
        band3.assertIsOn()
        compose.onNode(hasText("[500]") and isToggleable()).assertIsOn()

        // Applying must end in the not-connected refusal, and the radio repository must hold no
        // lock afterwards, so a refused command stores nothing.
        compose.onNodeWithText("套用鎖頻").performScrollTo().performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("鎖頻未成功：Shizuku 尚未連接。未送出新的鎖頻指令。").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(AdvancedRadioRepository.get(app).state.value.locks.isEmpty())
    }
}
