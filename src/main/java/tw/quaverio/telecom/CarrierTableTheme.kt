/*
 * Pairs a header color with a cell color for one table style.
 */
package tw.quaverio.telecom

import androidx.compose.ui.graphics.Color

internal data class CarrierTableTheme(val header: Color, val cell: Color)
