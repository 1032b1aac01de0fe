/*
 * Renders five card bodies from the privacy policy and the licence comparison in one Column and
 * checks them by their exact texts. It also counts the tick and cross marks of the comparison
 * table.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeFragmentsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun privacyPolicyBlocksAndLicenceComparisonCardRenderTheirTexts() {
        val singletons = `ComposableSingletons$MainActivityKt`
        compose.setContent {
            Column {
                // Simple policy: notice card and local data; full policy: permissions and "not collected".
                singletons.shieldNoticeCardContent(this)
                singletons.localDataCardContent(this)
                singletons.privacyPermissionsCardContent(this)
                singletons.notCollectedDataCardContent(this)
                singletons.licenseFeatureComparisonCardContent(this)
            }
        }

        // onNodeWithText matches the whole text by default, so each string must equal a card's
        // text exactly.
        compose.onNodeWithText("先說重點：資料主要留在你的手機").assertExists()
        compose.onNodeWithText("目前位置、GPS 軌跡、地圖視圖，以及依觀測資料推估的站台位置。").assertExists()
        compose.onNodeWithText("通知：顯示 App 狀態、提醒及前景服務通知，不用於廣告。").assertExists()
        compose.onNodeWithText("本 App 未整合廣告或第三方分析追蹤 SDK。").assertExists()
        compose.onNodeWithText("試用").assertExists()
        compose.onNodeWithText("全部 App 設定調整").assertExists()
        // Three features are in the trial, all nine in the full licence.
        compose.onAllNodesWithText("✓").assertCountEquals(12)
        // Nine features in two columns make 18 cells: the trial's 3 and the full licence's 9 give
        // the 12 ticks, and the trial's 6 missing features give the crosses.
        compose.onAllNodesWithText("✕").assertCountEquals(6)
    }
}
