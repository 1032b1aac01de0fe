/*
 * Holds NR signal strengths with a text dump and an optional error.
 */
package tw.quaverio.telecom

import android.telephony.CellSignalStrengthNr

internal data class GlobalNrSignalReading(
    val signals: List<CellSignalStrengthNr>,
    val signalStrengthDump: String,
    val error: String? = null
)
