package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once in this object and shared, so every caller passes the same instance on
 * every recomposition instead of allocating a new one.
 */
internal object `ComposableSingletons$MainActivityKt` {
    @JvmField val lambda1: @Composable RowScope.() -> Unit = { EnableNowLabel(this) }
    @JvmField val lambda2: @Composable () -> Unit = { CloseIconText() }
    @JvmField val lambda3: @Composable RowScope.() -> Unit = { InvertSelectionLabel(this) }
    @JvmField val lambda4: @Composable () -> Unit = { SaveGlyphWithContentColor() }
    @JvmField val lambda5: @Composable () -> Unit = { ImportGlyphWithContentColor() }
    @JvmField val lambda6: @Composable () -> Unit = { StatusIndicatorColumn() }
    @JvmField val lambda7: @Composable () -> Unit = { ContinuousTransferOnGlyph() }
    @JvmField val lambda8: @Composable () -> Unit = { ContinuousTransferOffGlyph() }
    @JvmField val lambda9: @Composable () -> Unit = { ReplayPauseGlyphWithContentColor() }
    @JvmField val lambda10: @Composable () -> Unit = { SaveGlyphWithContentColorAlt() }
    @JvmField val lambda11: @Composable () -> Unit = { ImportGlyphWithContentColorAlt() }
    @JvmField val lambda12: @Composable () -> Unit = { RrcStatusText() }
    @JvmField val lambda13: @Composable () -> Unit = { SaveGlyphWithContentColorThird() }
    @JvmField val lambda14: @Composable () -> Unit = { ImportGlyphWithContentColorThird() }
}

@Composable
private fun EnableNowLabel(scope: RowScope) {
    Text(text = "立即啟用", fontWeight = FontWeight.Bold)
}

@Composable
private fun CloseIconText() {
    // An explicit color here overrides the surrounding content color, unlike the glyphs below.
    Text(text = "×", color = Bright, fontSize = 28.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun InvertSelectionLabel(scope: RowScope) {
    Text(text = "反選")
}

@Composable
private fun SaveGlyphWithContentColor() {
    // Reading the current content color lets the glyph follow the color of its enclosing container
    // rather than a fixed one.
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
private fun ImportGlyphWithContentColor() {
    ProjectImportGlyph(LocalContentColor.current)
}

@Composable
private fun StatusIndicatorColumn() {
    // Both lines sit centered in one column so the two-line label reads as a single badge.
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
private fun ContinuousTransferOnGlyph() {
    ContinuousTransferGlyph(
        true,
        LocalContentColor.current
    )
}

@Composable
private fun ContinuousTransferOffGlyph() {
    ContinuousTransferGlyph(
        false,
        LocalContentColor.current
    )
}

@Composable
private fun ReplayPauseGlyphWithContentColor() {
    ReplayPauseGlyph(LocalContentColor.current)
}

@Composable
private fun SaveGlyphWithContentColorAlt() {
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
private fun ImportGlyphWithContentColorAlt() {
    ProjectImportGlyph(LocalContentColor.current)
}

@Composable
private fun RrcStatusText() {
    // Single-line variant of the badge, so no line height is set.
    Text(
        text = "RRC",
        fontFamily = StatusIndicatorFont,
        fontWeight = FontWeight.Black,
        fontSize = 9.sp
    )
}

@Composable
private fun SaveGlyphWithContentColorThird() {
    ProjectSaveGlyph(LocalContentColor.current)
}

@Composable
private fun ImportGlyphWithContentColorThird() {
    ProjectImportGlyph(LocalContentColor.current)
}
