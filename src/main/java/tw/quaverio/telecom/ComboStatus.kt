/*
 * Status levels, each with a display symbol and an ARGB color; WARN and MIXED share "!" and differ
 * only in color.
 */
package tw.quaverio.telecom

import androidx.compose.ui.graphics.Color

internal enum class ComboStatus(val symbol: String, val color: Color) {
    GOOD("✓", Color(0xFF52D68E)),
    WARN("!", Color(0xFFFFC15B)),
    BAD("✕", Color(0xFFFF7482)),
    UNKNOWN("?", Color(0xFF9BA6B8)),
    MIXED("!", Color(0xFFFF9D62)),
}
