/*
 * Pairs a Compose color with a float progress value for one signal bar.
 */
package tw.quaverio.telecom

import androidx.compose.ui.graphics.Color

internal data class SignalBar(
    val color: Color,
    val progress: Float,
)
