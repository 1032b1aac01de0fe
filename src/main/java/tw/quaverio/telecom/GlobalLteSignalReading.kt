/*
 * Holds LTE signal strengths with a text dump and an optional error.
 */
package tw.quaverio.telecom

import android.telephony.CellSignalStrengthLte

internal data class GlobalLteSignalReading(
    val signals: List<CellSignalStrengthLte>,
    val signalStrengthDump: String,
    val error: String? = null
)
