package tw.quaverio.telecom

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colours, fonts and small drawn pieces shared by the screens and their singleton fragments, in
// the palette of the dark app background (0xFF070B18).

/** The dark background of the app and its pages. */
internal val AppBackground = Color(0xFF070B18)

/** Primary text on the dark background; the fragments dim it with copy(alpha). */
internal val Bright = Color(0xFFE8EEF9)

/** Secondary text: the notes and captions under a Bright line. */
internal val Muted = Color(0xFF9EABC3)

/** Action colour of dialogs and the advanced pages; dark text (0xFF29143D) sits on it. */
internal val DialogActionPurple = Color(0xFFD5B9FF)

/** Border of the app's dialogs, also the colour of the spinner in the saving dialog. */
internal val DialogBorderColor = Color(0xFF3C5A8C)

/** Accent of the settings rows when nothing provides another one. */
internal val DefaultSettingsAccent = Color(0xFF7CB8FF)

/** Accent colour of the settings rows; LocalSettingsAccentDefault gives DefaultSettingsAccent. */
internal val LocalSettingsAccent = compositionLocalOf(defaultFactory = LocalSettingsAccentDefault)

/** Font of the status badges of the action rail ("RRC", "CONN"). */
internal val StatusIndicatorFont = FontFamily(Font(R.font.oxanium_semibold, FontWeight.SemiBold))

private val AppDialogShape = RoundedCornerShape(24.dp)
private val AppDialogContainer = Color(0xFF111B31)
private val ComparisonDivider = Color(0xFF293C5C)
private val GlyphSize = 22.dp

/**
 * One bullet of a privacy-policy card: a dot and the wrapped text beside it. Called inside the
 * card's Column, which spaces the bullets.
 */
@Composable
internal fun PrivacyPolicyBullet(text: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(text = "•", color = Color(0xFF81E0C2), fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.width(8.dp))
        Text(text = text, modifier = Modifier.weight(1f), color = Bright, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/** Shield outline: the privacy notice mark and the SHIELD menu icon. */
@Composable
internal fun ShieldMenuGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val shield = Path().apply {
            moveTo(w * 0.5f, h * 0.06f)
            lineTo(w * 0.88f, h * 0.2f)
            lineTo(w * 0.88f, h * 0.48f)
            cubicTo(w * 0.88f, h * 0.74f, w * 0.7f, h * 0.88f, w * 0.5f, h * 0.96f)
            cubicTo(w * 0.3f, h * 0.88f, w * 0.12f, h * 0.74f, w * 0.12f, h * 0.48f)
            lineTo(w * 0.12f, h * 0.2f)
            close()
        }
        drawPath(shield, color, style = Stroke(width = size.minDimension * 0.08f, join = StrokeJoin.Round))
    }
}

/** The app's AlertDialog: dark container with the dialog border, Bright title and text. */
@Composable
internal fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = Modifier.border(1.dp, DialogBorderColor, AppDialogShape),
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = AppDialogShape,
        containerColor = AppDialogContainer,
        titleContentColor = Bright,
        textContentColor = Bright,
    )
}

/** Surface of the app's custom dialogs (e.g. SavingDialog): the same container and border. */
@Composable
internal fun AppDialogSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = AppDialogShape,
        color = AppDialogContainer,
        contentColor = Bright,
        border = BorderStroke(1.dp, DialogBorderColor),
        content = content,
    )
}

/** SAVE_PROJECT icon: an arrow down into a tray. */
@Composable
internal fun ProjectSaveGlyph(color: Color) {
    TrayArrowGlyph(color, pointsDown = true)
}

/** IMPORT_PROJECT icon: an arrow up out of a tray. */
@Composable
internal fun ProjectImportGlyph(color: Color) {
    TrayArrowGlyph(color, pointsDown = false)
}

@Composable
private fun TrayArrowGlyph(color: Color, pointsDown: Boolean) {
    Canvas(Modifier.size(GlyphSize)) {
        val w = size.width
        val h = size.height
        val tip = if (pointsDown) h * 0.62f else h * 0.1f
        val tail = if (pointsDown) h * 0.1f else h * 0.62f
        val wing = if (pointsDown) tip - h * 0.2f else tip + h * 0.2f
        val path = Path().apply {
            moveTo(w * 0.5f, tail)
            lineTo(w * 0.5f, tip)
            moveTo(w * 0.3f, wing)
            lineTo(w * 0.5f, tip)
            lineTo(w * 0.7f, wing)
            moveTo(w * 0.14f, h * 0.62f)
            lineTo(w * 0.14f, h * 0.88f)
            lineTo(w * 0.86f, h * 0.88f)
            lineTo(w * 0.86f, h * 0.62f)
        }
        drawPath(path, color, style = Stroke(width = w * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Continuous-transfer icon: an up and a down arrow side by side; drawn at full strength while
 * [active], dimmed otherwise.
 */
@Composable
internal fun ContinuousTransferGlyph(active: Boolean, color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.32f, h * 0.86f)
            lineTo(w * 0.32f, h * 0.14f)
            moveTo(w * 0.16f, h * 0.3f)
            lineTo(w * 0.32f, h * 0.14f)
            lineTo(w * 0.48f, h * 0.3f)
            moveTo(w * 0.68f, h * 0.14f)
            lineTo(w * 0.68f, h * 0.86f)
            moveTo(w * 0.52f, h * 0.7f)
            lineTo(w * 0.68f, h * 0.86f)
            lineTo(w * 0.84f, h * 0.7f)
        }
        drawPath(
            path,
            if (active) color else color.copy(alpha = color.alpha * 0.45f),
            style = Stroke(width = w * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Pause icon of the replay action: two rounded bars. */
@Composable
internal fun ReplayPauseGlyph(color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        val barWidth = size.width * 0.22f
        val barHeight = size.height * 0.7f
        val top = size.height * 0.15f
        val radius = CornerRadius(barWidth * 0.3f)
        drawRoundRect(color, Offset(size.width * 0.22f, top), Size(barWidth, barHeight), radius)
        drawRoundRect(color, Offset(size.width * 0.56f, top), Size(barWidth, barHeight), radius)
    }
}

/** Header row of the licence comparison card: feature, trial, full. */
@Composable
internal fun LicenseFeatureComparisonHeader() {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF16233D))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("功能", Modifier.weight(1f), color = Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text("試用", Modifier.width(52.dp), color = Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text("完整", Modifier.width(52.dp), color = Bright, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/**
 * One feature of the licence comparison card with a ✓ or ✕ for the trial and the full licence.
 * [divider] draws the line under the row; the last row of the card passes false.
 */
@Composable
internal fun LicenseFeatureComparisonRow(label: String, trial: Boolean, paid: Boolean, divider: Boolean = true) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = Bright, fontSize = 13.sp, lineHeight = 18.sp)
            ComparisonMark(trial)
            ComparisonMark(paid)
        }
        if (divider) HorizontalDivider(color = ComparisonDivider)
    }
}

@Composable
private fun ComparisonMark(included: Boolean) {
    Text(
        text = if (included) "✓" else "✕",
        modifier = Modifier.width(52.dp),
        color = if (included) Color(0xFF79E2B2) else Muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
