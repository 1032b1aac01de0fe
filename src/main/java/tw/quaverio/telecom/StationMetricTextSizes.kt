/*
 * Groups the Compose text sizes for a station metric's value, label and distance.
 */
package tw.quaverio.telecom

import androidx.compose.ui.unit.TextUnit

internal data class StationMetricTextSizes(
    val value: TextUnit,
    val label: TextUnit,
    val distance: TextUnit
)
