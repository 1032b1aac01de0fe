package tw.quaverio.telecom

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ComposableSingletons holder for the MainActivity.kt file.
// It holds the composable lambda contents used by the dialogs and text buttons of that
// screen: the button labels, the warning texts and the saving progress dialog.
internal object ComposableSingletonsMainActivityKt {
    @Composable
    fun NotNowButtonText(scope: RowScope) {
        Text("現在不要")
    }

    @Composable
    fun AppBannedText() {
        Text(
            text = "App 已禁止使用",
            fontWeight = FontWeight.Bold
        )
    }

    @Composable
    fun VerificationFailedText() {
        // The 21.sp line height spaces out this long message, which wraps over several lines.
        Text(
            text = "偵測到您的App版本或授權可能不是經由正規管道取得，因此無法再繼續使用。若有任何問題，請洽客服信箱: support@telecom-app.example。",
            lineHeight = 21.sp
        )
    }

    @Composable
    fun ConfirmButtonText(scope: RowScope) {
        Text("確定")
    }

    @Composable
    fun AuthExpiredText() {
        Text(
            text = "App 授權已到期",
            fontWeight = FontWeight.Bold
        )
    }

    @Composable
    fun PartialFeaturesText() {
        // Same 21.sp line height as the other long warning, so both dialog bodies read alike.
        Text(
            text = "部分設定及功能（地圖、事件、站台資料庫更新等）將無法使用。請至「裝置與授權」頁面查看，並可透過「低至NT$ 1／天」的小額贊助或填寫回饋表單繼續取得完整功能授權，感謝您對「星橋」電信App的支持！",
            lineHeight = 21.sp
        )
    }

    @Composable
    fun UnderstoodButtonText(scope: RowScope) {
        Text("我知道了")
    }

    @Composable
    fun GetAuthButtonText(scope: RowScope) {
        Text("取得授權")
    }

    @Composable
    fun SavingDialog() {
        // The surface takes the full width its parent allows, and the column inside centers its
        // children in it.
        AppDialogSurface(
            modifier = Modifier.fillMaxWidth(),
            content = savingDialogContent
        )
    }

    /**
     * Held as one lambda value, so SavingDialog passes the same instance on every recomposition
     * instead of building a new one.
     */
    internal val savingDialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(
                horizontal = 26.dp,
                vertical = 24.dp
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is given, so the indicator spins indefinitely and shows no
            // percentage while the project is written.
            CircularProgressIndicator(
                color = DialogBorderColor,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = "正在儲存回放專案",
                color = Bright,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // Secondary line at 78% opacity of Bright so it sits visually below the bold title;
            // centered because it may wrap.
            Text(
                text = "正在彙整資料並寫入檔案，請勿關閉 App。",
                color = Bright.copy(alpha = 0.78f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
        }
    }

    @Composable
    fun DeleteStationDataButtonText(scope: RowScope) {
        Text(
            text = "刪除單筆基地台資料",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    @Composable
    fun DeleteEstimateDataButtonText(scope: RowScope) {
        Text(
            text = "僅刪除定位推估資料",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    @Composable
    fun CancelButtonText(scope: RowScope) {
        Text("取消")
    }
}
