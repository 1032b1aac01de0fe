/*
 * Holds small fixed Compose fragments (text labels, glyph wrappers, a two-line status badge, an
 * embedded web form and an intro image) that other screens drop into button or card content slots.
 * The lambdas typed with a RowScope or ColumnScope receiver can only be invoked inside a Row-based
 * or Column-based slot, such as a button's content or a card body. Glyph wrappers read
 * LocalContentColor when they compose, so their tint follows the enclosing component rather than a
 * fixed color. Nothing here holds shared state; only the WebView keeps anything, and AndroidView
 * creates it once and reuses it across recompositions.
 */
package tw.quaverio.telecom

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * No color is passed, so the text takes its color from LocalContentColor, as most labels here do.
 */
@Composable
internal fun EnableNowLabel(scope: RowScope) {
    Text(text = "立即啟用", fontWeight = FontWeight.Bold)
}

@Composable
internal fun CloseIconText() {
    // The close mark is drawn as a text character, tinted with Bright whatever the surrounding
    // content color is, and sized by its 28.sp font.
    Text(text = "×", color = Bright, fontSize = 28.sp, fontWeight = FontWeight.Medium)
}

@Composable
internal fun InvertSelectionLabel(scope: RowScope) {
    Text(text = "反選")
}

@Composable
internal fun SaveGlyphWithContentColor() {
    // LocalContentColor is read at composition time, so the glyph follows the enclosing button's
    // current tint, including any disabled color.
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
internal fun ImportGlyphWithContentColor() {
    ProjectImportGlyph(LocalContentColor.current)
}

@Composable
internal fun StatusIndicatorColumn() {
    // The lines are stacked and centered. Each lineHeight equals its fontSize, which removes extra
    // leading so both lines fit a small badge; CONN is one size smaller (8.sp against 9.sp).
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "RRC",
            fontFamily = StatusIndicatorFont,
            fontWeight = FontWeight.Black,
            fontSize = 9.sp,
            lineHeight = 9.sp
        )
        Text(
            text = "CONN",
            fontFamily = StatusIndicatorFont,
            fontWeight = FontWeight.Black,
            fontSize = 8.sp,
            lineHeight = 8.sp
        )
    }
}

@Composable
internal fun ContinuousTransferOnGlyph() {
    // This passes true, while ContinuousTransferOffGlyph passes false; both use the current
    // content color.
    ContinuousTransferGlyph(
        true,
        LocalContentColor.current
    )
}

@Composable
internal fun ContinuousTransferOffGlyph() {
    ContinuousTransferGlyph(
        false,
        LocalContentColor.current
    )
}

@Composable
internal fun ReplayPauseGlyphWithContentColor() {
    ReplayPauseGlyph(LocalContentColor.current)
}

@Composable
internal fun SaveGlyphWithContentColorInPanel() {
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
internal fun ImportGlyphWithContentColorInPanel() {
    ProjectImportGlyph(LocalContentColor.current)
}

@Composable
internal fun RrcStatusText() {
    // This is a single-line form of the badge text with no lineHeight override, so the style's
    // default line height applies.
    Text(
        text = "RRC",
        fontFamily = StatusIndicatorFont,
        fontWeight = FontWeight.Black,
        fontSize = 9.sp
    )
}

@Composable
internal fun SaveGlyphWithContentColorThird() {
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
internal fun ImportGlyphWithContentColorThird() {
    ProjectImportGlyph(LocalContentColor.current)
}

/**
 * The explicit color overrides the inherited content color, and the padding insets the text 16dp
 * horizontally and 14dp vertically inside the card.
 */
internal val sponsorNoticeContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "贊助並非必須！無論是協助 Debug，或是分享心得與提出功能建議，只要對「愛蓁電信」App 做出貢獻，都有機會能取得完整功能授權。",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        color = Color(0xFFB9C8E2),
        fontSize = 13.sp, lineHeight = 20.sp,
    )
}

internal val backToDeviceAndLicenseLabel: @Composable RowScope.() -> Unit = {
    Text(
        "返回裝置與授權",
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}

internal val recreateOrderLabel: @Composable RowScope.() -> Unit = {
    Text("重新建立訂單")
}

internal val closeDialogLabel: @Composable RowScope.() -> Unit = {
    Text(
        "關閉",
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
}

// Embedded Google Form shown inside the card
internal val formWebViewContent: @Composable ColumnScope.() -> Unit = {
    AndroidView(
        factory = {
            WebView(it).apply {
                // The loaded page runs script. DOM storage is off by default in WebView, so it is
                // enabled here for pages that use local or session storage.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // With both settings on, the page is laid out at its viewport width and zoomed out
                // to fit the view's width.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // With a WebViewClient set, link navigation stays inside this WebView instead of
                // being sent to an external browser.
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                // The white background stops an empty or transparent area from showing before the
                // page paints.
                setBackgroundColor(android.graphics.Color.WHITE)
                // The URL is loaded inside the factory, so it loads once when the view is created
                // and recomposition does not reload it.
                loadUrl("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=publish-editor")
            }
        },
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(15.dp)),
    )
}

/**
 * This has the same text as backToDeviceAndLicenseLabel but at 16.sp instead of 15.sp.
 */
internal val backToDeviceAndLicenseLargeLabel: @Composable RowScope.() -> Unit = {
    Text(
        "返回裝置與授權",
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
}

internal val redownloadLabel: @Composable RowScope.() -> Unit = {
    Text("重新下載", fontWeight = FontWeight.Bold)
}

internal val installNowLabel: @Composable RowScope.() -> Unit = {
    Text("立即安裝", fontWeight = FontWeight.Bold)
}

internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text("取消下載")
}

internal val installLaterLabel: @Composable RowScope.() -> Unit = {
    Text("稍後安裝")
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("關閉")
}

internal val downloadUpdateNowLabel: @Composable RowScope.() -> Unit = {
    Text(
        "立即下載更新",
        fontSize = 16.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * This is one of the few labels with a fixed color, so it ignores the button's content color.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重試", color = Color(0xFF9FC8FF))
}

internal val skipIntroLabel: @Composable RowScope.() -> Unit = {
    Text(
        "略過導覽",
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
}

internal val enterMainScreenLabel: @Composable RowScope.() -> Unit = {
    Text(
        "進入主畫面",
        fontSize = 17.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * The padding comes after fillMaxSize, so the image fills the slot minus a 2dp inset.
 * ContentScale.Fit keeps the aspect ratio and shows the whole image.
 */
internal val maskedStationNumberImage: @Composable ColumnScope.() -> Unit = {
    Image(
        painter = painterResource(R.drawable.intro_p2_2_2),
        contentDescription = "遮蔽後的站台號碼",
        modifier = Modifier.fillMaxSize().padding(2.dp),
        contentScale = ContentScale.Fit,
    )
}
