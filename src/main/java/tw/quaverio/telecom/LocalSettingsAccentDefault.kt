/*
 * A no-argument function object that always returns DefaultSettingsAccent.
 */
package tw.quaverio.telecom

import androidx.compose.ui.graphics.Color

internal object LocalSettingsAccentDefault : () -> Color {
    override fun invoke(): Color = DefaultSettingsAccent
}
