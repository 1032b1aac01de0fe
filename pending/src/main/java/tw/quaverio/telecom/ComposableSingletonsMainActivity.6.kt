package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed as a RowScope lambda so it can be passed directly as row-scoped content, such as a
 * button's content slot.
 */
internal val SimplePrivacyPolicyButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "返回簡明版隱私權政策",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val PrivacyPolicyPublicReminder: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "本 App 並非以未成年人為主要對象，也不會故意蒐集未成年人的個人資料。未成年人使用前，建議由法定代理人先閱讀本政策。",
        color = Bright,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
    Text(
        text = "功能、資料處理方式或適用法令有重大變動時，我們會更新本政策，並在 App 內、官方發布頁面或其他適當位置公告新的生效日期。",
        color = Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val PrivacyPolicyContact: @Composable ColumnScope.() -> Unit = {
    PrivacyPolicyBullet("開發者名稱：範例開發團隊")
    PrivacyPolicyBullet("聯絡電子郵件：contact@studio.example")
    Text(
        text = "可用於詢問隱私權政策、行使個人資料權利、請求刪除資料或通報安全問題。",
        color = Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val DonationCardText: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = buildAnnotatedString {
                append("一天只要 ")
                // The amount renders at 28.sp inside text whose base size is 19.sp, so it stands
                // out from the words around it.
                withStyle(SpanStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)) {
                    // The backslash keeps the dollar sign literal, so the text shows "NT$1".
                    append("NT\$1")
                }
                // The leading newline puts the sponsor line on a second line, and lineHeight 31.sp
                // spaces both lines.
                append("\n贊助範例開發團隊一起讓 App 更完善")
            },
            color = Color(0xFFD3FFE2),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 31.sp
        )
        Text(
            text = "感謝您的支持！",
            color = Color(0xFFB8D9C4),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * The backslash keeps the dollar sign literal, so the button reads "NT$30".
 */
internal val DonationButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "贊助 NT\$30 以取得 30 天完整功能授權",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val LicenseFeatureComparisonCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(1.dp)) {
        LicenseFeatureComparisonHeader()
        // The first three rows are marked for both trial and paid; every row after them is paid
        // only.
        LicenseFeatureComparisonRow("基地台即時資訊與 SIM 切換", trial = true, paid = true)
        LicenseFeatureComparisonRow("頻譜、Debug 與裝置資訊查閱", trial = true, paid = true)
        LicenseFeatureComparisonRow("基地台資料庫與既有資料瀏覽", trial = true, paid = true)
        LicenseFeatureComparisonRow("通知與提示音設定", trial = false, paid = true)
        LicenseFeatureComparisonRow("RRC 保持連線、連續速率測試", trial = false, paid = true)
        LicenseFeatureComparisonRow("地圖定位、基地台估算與回放", trial = false, paid = true)
        LicenseFeatureComparisonRow("事件頁面與即時資料更新", trial = false, paid = true)
        LicenseFeatureComparisonRow("資料庫新增、編輯、匯入與匯出", trial = false, paid = true)
        // The last row passes its fourth argument explicitly
        LicenseFeatureComparisonRow("全部 App 設定調整", trial = false, paid = true, false)
    }
}
