package tw.quaverio.telecom

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver limits this to Column content. fillMaxSize takes all the space the
 * column offers, and ContentScale.Fit keeps the drawable's aspect ratio inside that area after the
 * 2 dp inset.
 */
@Composable
internal fun ColumnScope.PrivacySettingsIcon() {
    // Screen readers announce contentDescription for this image, so it must stay a readable label.
    Image(
        painter = painterResource(R.drawable.intro_p2_2_1),
        contentDescription = "隱私設定",
        modifier = Modifier
            .fillMaxSize()
            .padding(2.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * The RowScope receiver means these labels only compile inside Row content, such as a Button's
 * content lambda.
 */
@Composable
internal fun RowScope.ResetDefaultsLabel() {
    Text(text = "重設預設值", fontSize = 13.sp)
}

@Composable
internal fun RowScope.AllowSystemNotificationsLabel() {
    Text(text = "允許系統通知")
}

@Composable
internal fun ResetAllSettingsQuestion() {
    Text(text = "重設所有設定？")
}

@Composable
internal fun ResetAllSettingsWarning() {
    Text(text = "這會將所有設定恢復為預設值，且無法復原。")
}

@Composable
internal fun RowScope.ResetLabel() {
    Text(text = "重設")
}

@Composable
internal fun RowScope.CancelLabel() {
    Text(text = "取消")
}

@Composable
internal fun IpAddressLabel() {
    Text(text = "IP 位址")
}

@Composable
internal fun RowScope.ResetBoldLabel() {
    Text(text = "重設", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun EnbCodeLabel() {
    Text(text = "eNB 號碼")
}

@Composable
internal fun RowScope.SaveBoldLabel() {
    Text(text = "儲存", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun RowScope.ClearLabel() {
    Text(text = "清除", fontSize = 13.sp)
}

@Composable
internal fun ClearAllEventsLabel() {
    Text(text = "清除所有事件記錄")
}

@Composable
internal fun ConfirmClearAllEventsQuestion() {
    Text(text = "確定清除所有事件記錄？")
}

@Composable
internal fun RowScope.ConfirmLabel() {
    // Color takes ARGB here, so the leading FF makes the text fully opaque and 818F completes the
    // RGB value.
    Text(text = "確定", color = Color(0xFFFF818F))
}

@Composable
internal fun RowScope.CancelLabelAfterConfirm() {
    Text(text = "取消")
}

@Composable
internal fun RowScope.ClearButtonLabel() {
    Text(text = "清除", fontSize = 13.sp)
}

@Composable
internal fun RowScope.CancelLabelB() {
    Text(text = "取消")
}

@Composable
internal fun RowScope.CancelLabelC() {
    Text(text = "取消")
}
