/*
 * Validates a raw NR SA cell report and resolves it into station details, or null if it is
 * invalid. The 36-bit NCI is split into gNB and local cell IDs, then a carrier-specific cell
 * digit, a formatted timing advance and a per-ARFCN consistency flag are derived.
 */
package tw.quaverio.telecom

import java.util.Locale

internal object NrSaIdentity {
    private const val MAX_NCI = 0xFFFFFFFFFL

    fun from(
        raw: RawNrCell?,
        carrier: Carrier,
        overseasGnbLength: NrGnbCellLength = NrGnbCellLength.BITS_22,
    ): Resolved? {
        // Any missing cell or out-of-range NCI, TAC or PCI returns null, so later steps can rely
        // on these ranges.
        if (raw == null || raw.nci !in 0L..MAX_NCI || raw.tac !in 0..0xFFFFFF || raw.pci !in 0..1007) return null

        // Split the 36-bit NCI into the gNB ID and the local cell ID.
        val cellBits = if (carrier.isTaiwanNetwork()) 24 else overseasGnbLength.bits
        // On Taiwan networks the shift is 12, so NCI 0x123456789 gives gnb 0x123456 and cellId
        // 0x789.
        val shift = 36 - cellBits
        val gnb = raw.nci shr shift
        val cellId = (raw.nci and ((1L shl shift) - 1L)).toInt()
        val profile = TaiwanNrBands.measuredProfile(carrier, raw)
        val band = if (profile == null) raw.reportedBands.firstOrNull { it > 0 } else profile.bandNumber
        val cell = when (carrier) {
            // The cell digit sits in a different position per carrier: CHT cellId 307 gives 3, and
            // TWM cellId 153 gives 3. A 0 digit becomes -1.
            Carrier.CHT -> ((cellId / 100) % 10).takeIf { it in 1..9 } ?: -1
            Carrier.TWM, Carrier.TSTAR -> (cellId % 10).takeIf { it in 1..9 } ?: -1
            Carrier.FET -> fetCell(cellId, raw.nrarfcn) ?: -1
            Carrier.UNKNOWN -> cellId
        }
        // Values outside 0..3846 are dropped. Distance is added only for the listed bands, e.g. 30
        // gives 1170 m, shown as ~1.2km.
        val timingAdvance = raw.timingAdvance?.takeIf { it in 0..3846 }
        val timingAdvanceText = timingAdvance?.let { value ->
            if (band in setOf(38, 41, 78, 79)) {
                val metres = value * 39
                val distance = when {
                    value == 0 -> "<39m"
                    metres > 1_000 -> "~${String.format(Locale.US, "%.1f", metres / 1_000.0)}km"
                    else -> "~${metres}m"
                }
                "TA: $value ($distance)"
            } else {
                "TA: $value"
            }
        }
        // Listed ARFCNs require a fixed cellId pattern and unlisted ones pass. The final flag also
        // needs a cell digit above zero.
        val bandConsistent = when (carrier) {
            Carrier.CHT -> when (raw.nrarfcn) {
                191_090 -> cellId % 100 == 7
                432_030 -> cellId % 100 == 6
                628_704, 630_912 -> cellId % 100 == 11
                else -> true
            }
            Carrier.TWM, Carrier.TSTAR -> when (raw.nrarfcn) {
                158_690 -> cellId / 10 == 11
                620_736 -> cellId / 10 == 19
                634_752 -> cellId / 10 == 15
                else -> true
            }
            Carrier.FET -> cell > 0
            Carrier.UNKNOWN -> true
        }
        return Resolved(
            StationInfo(raw.tac, gnb, raw.pci, cell, cellId, timingAdvance, timingAdvanceText),
            bandConsistent && cell > 0,
        )
    }

    private fun fetCell(cid: Int, nrarfcn: Int): Int? {
        // Finds the first digit whose tens value plus an ARFCN-specific offset equals cid, e.g.
        // 152_670 with cid 1_055 gives 3 (30 + 1_025).
        return (1..9).firstOrNull { cell ->
            val x = cell * 10
            when (nrarfcn) {
                152_670 -> cid in setOf(x + 1, x + 1_025, x + 2_049)
                517_230 -> cid in setOf(x + 4, x + 1_028, x + 2_052)
                623_328 -> cid in setOf(x + 6, x + 1_030, x + 2_054, x + 3_078)
                else -> false
            }
        }
    }

    data class Resolved(val station: StationInfo, val isBandConsistent: Boolean)
}
