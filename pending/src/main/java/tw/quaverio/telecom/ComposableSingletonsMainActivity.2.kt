package tw.quaverio.telecom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Singleton composable lambdas used by MainActivity.
object ComposableSingletonsMainActivity {
    /**
     * Each lambda is kept in a val of this object, so every use gets the same instance and Compose
     * can skip the slot on recomposition when nothing else changed.
     */
    private val lambdaM1072491523: @Composable ColumnScope.() -> Unit = { lambda1072491523Content() }

    /**
     * RowScope receivers fit Row-scoped slots such as button content. ColumnScope ones fit column
     * slots, and the plain ones take no scope.
     */
    private val lambda910442710: @Composable RowScope.() -> Unit = { lambda910442710Content() }

    private val lambda736482580: @Composable RowScope.() -> Unit = { lambda736482580Content() }

    private val lambda652050379: @Composable RowScope.() -> Unit = { lambda652050379Content() }

    private val lambdaM1872584781: @Composable RowScope.() -> Unit = { lambdaM1872584781Content() }

    private val lambdaM1957016982: @Composable RowScope.() -> Unit = { lambdaM1957016982Content() }

    private val lambdaM1378250837: @Composable RowScope.() -> Unit = { lambdaM1378250837Content() }

    private val lambda923257479: @Composable RowScope.() -> Unit = { lambda923257479Content() }

    private val lambdaM256922440: @Composable RowScope.() -> Unit = { lambdaM256922440Content() }

    private val lambdaM1320877672: @Composable RowScope.() -> Unit = { lambdaM1320877672Content() }

    private val lambda261601420: @Composable RowScope.() -> Unit = { lambda261601420Content() }

    private val lambda1628846099: @Composable ColumnScope.() -> Unit = { lambda1628846099Content() }

    private val lambda271784764: @Composable ColumnScope.() -> Unit = { lambda271784764Content() }

    private val lambdaM1595737319: @Composable RowScope.() -> Unit = { lambdaM1595737319Content() }

    private val lambda405203447: @Composable RowScope.() -> Unit = { lambda405203447Content() }

    private val lambdaM2765362: @Composable () -> Unit = { lambdaM2765362Content() }

    private val lambdaM1808268657: @Composable () -> Unit = { lambdaM1808268657Content() }

    private val lambda1904266381: @Composable RowScope.() -> Unit = { lambda1904266381Content() }

    private val lambda98763086: @Composable RowScope.() -> Unit = { lambda98763086Content() }

    private val lambda1011512573: @Composable () -> Unit = { lambda1011512573Content() }

    private val lambdaM1547111351: @Composable RowScope.() -> Unit = { lambdaM1547111351Content() }

    private val lambda1611978072: @Composable () -> Unit = { lambda1611978072Content() }

    private val lambdaM109826258: @Composable RowScope.() -> Unit = { lambdaM109826258Content() }

    private val lambdaM1824067444: @Composable RowScope.() -> Unit = { lambdaM1824067444Content() }

    private val lambdaM1647319676: @Composable () -> Unit = { lambdaM1647319676Content() }

    private val lambda2006561477: @Composable () -> Unit = { lambda2006561477Content() }

    private val lambda242289603: @Composable RowScope.() -> Unit = { lambda242289603Content() }

    private val lambdaM398796540: @Composable RowScope.() -> Unit = { lambdaM398796540Content() }

    private val lambda1765241197: @Composable RowScope.() -> Unit = { lambda1765241197Content() }

    private val lambda708353280: @Composable RowScope.() -> Unit = { lambda708353280Content() }

    private val lambda1450231412: @Composable RowScope.() -> Unit = { lambda1450231412Content() }

    private val lambda1135022817: @Composable RowScope.() -> Unit = { lambda1135022817Content() }

    private val lambda1575810378: @Composable RowScope.() -> Unit = { lambda1575810378Content() }

    /**
     * Bold title text for the announcement ("公告").
     */
    @Composable
    fun lambdaM397946362Content() {
        Text("公告", fontWeight = FontWeight.Bold)
    }

    /**
     * Confirm label. The RowScope receiver lets it be passed straight into a Row-scoped slot.
     */
    @Composable
    fun RowScope.lambdaM1781017147Content() {
        Text("確定")
    }

    @Composable
    fun lambdaM670382649Content() {
        Text("等等！還差最後一步…", fontWeight = FontWeight.Bold)
    }

    /**
     * Location-permission rationale. The doubled "\n" leaves a blank line between the reason and
     * the note that cell data stays on the device. lineHeight 21.sp spaces the wrapped lines.
     */
    @Composable
    fun lambdaM421104248Content() {
        Text(
            "需要位置權限，才能讀取基地台與訊號參數；部分裝置也會一併請求電話狀態權限以取得行動網路資訊。\n" +
                    "\n" +
                    "請放心：所有基地台資料都只在您的裝置上處理，我們不會蒐集或上傳您的位置資訊。", lineHeight = 21.sp
        )
    }

    /**
     * Label for granting location permission.
     */
    @Composable
    fun RowScope.lambdaM2053453434Content() {
        Text("授予位置權限")
    }

    /**
     * Label for postponing the request ("later").
     */
    @Composable
    fun RowScope.lambdaM1804175033Content() {
        Text("稍後再說")
    }

    @Composable
    fun lambdaM942818936Content() {
        Text("開啟通知提醒", fontWeight = FontWeight.Bold)
    }

    /**
     * Notification-permission rationale. It says nearby, special or distant cell alerts, and their
     * sounds, arrive only once the permission is granted.
     */
    @Composable
    fun lambdaM693540535Content() {
        Text(
            "若您會使用附近基地台、特殊站台或較遠站台提醒，請授予通知權限，才能正常收到通知與音效。",
            lineHeight = 21.sp,
        )
    }

    @Composable
    fun RowScope.lambda1969077575Content() {
        Text("允許通知")
    }
}
