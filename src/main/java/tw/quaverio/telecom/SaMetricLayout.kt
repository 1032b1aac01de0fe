/*
 * Pairs station metric text sizes with a list of Dp widths.
 */
package tw.quaverio.telecom

import androidx.compose.ui.unit.Dp

internal data class SaMetricLayout(
    val sizes: StationMetricTextSizes,
    val widths: List<Dp>
)
