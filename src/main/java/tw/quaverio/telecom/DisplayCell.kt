/*
 * Wraps one raw LTE cell with its role and expected band and turns its measurements into display
 * strings. Each getter checks a value against a range and shows "-" when it is missing or out of
 * range. An asterisk marks values that come from inference. Band text comes from the reported
 * bands, the band definition or the EARFCN lookup, in an order set by directOnly and isInferred.
 */
package tw.quaverio.telecom

import kotlin.math.roundToInt

data class DisplayCell(
    val raw: RawLteCell,
    val role: CellRole,
    val band: BandDefinition?,
    val isInferred: Boolean = false,
    val isNsaPromotedSecondary: Boolean = false,
    val inferredPciFromHistory: Boolean = false,
    val inferredPciFromPrimary: Boolean = false,
    val directOnly: Boolean = false,
    val directSecondaryIndex: Int? = null
) {
    /**
     * A direct secondary index replaces the role label, so index 2 shows "S2".
     */
    val roleDisplay: String
        get() = directSecondaryIndex?.let { index -> "S$index" } ?: role.label

    // With a known expected band only a matching reported band counts; otherwise the first positive one.
    private val reportedBand: Int?
        get() = (band?.lteBand?.removePrefix("B")?.toIntOrNull()
            ?: EutraBandLookup.bandForDownlinkEarfcn(raw.earfcn)).let { bandNumber ->
                if (bandNumber != null) {
                    raw.reportedBands.firstOrNull { it == bandNumber }
                } else {
                    raw.reportedBands.firstOrNull { it > 0 }
                }
            }

    val bandDisplay: String
        get() = when {
            // Direct-only cells show the first reported band as it is, then the EARFCN lookup, so
            // band 3 becomes "B03".
            directOnly -> raw.reportedBands.firstOrNull()?.let { bandNumber -> "B%02d".format(bandNumber) }
                ?: EutraBandLookup.bandForDownlinkEarfcn(raw.earfcn)?.let { bandNumber -> "B%02d".format(bandNumber) }
                ?: "-"
            isInferred -> band?.lteBand ?: "-"
            else -> reportedBand?.let { "B%02d".format(it) } ?: band?.lteBand ?: EutraBandLookup.bandForDownlinkEarfcn(raw.earfcn)?.let { bandNumber -> "B%02d".format(bandNumber) } ?: "-"
        }

    fun bandwidthMhz(carrier: Carrier): String = when {
        // Taiwan cells accept only listed bandwidths, shown in whole MHz (15000 kHz gives "15").
        // Otherwise the carrier's table value is shown with an asterisk.
        !directOnly && carrier.isTaiwanNetwork() -> raw.bandwidthKhz
            ?.takeIf { it in validTaiwanLteBandwidthsKhz }
            ?.div(1_000)
            ?.let { "$it${if (isInferred) "*" else ""}" }
            ?: TaiwanBands.bandwidthMhz(carrier, raw.earfcn)?.let { "$it*" }
            ?: "-"
        else -> raw.bandwidthKhz
            ?.takeIf { it in validMeasuredLteBandwidthsKhz }
            ?.let(::formatMeasuredLteBandwidthMhz)
            ?: "-"
    }

    val earfcnDisplay: String
        get() = raw.earfcn?.takeIf { it >= 0 }?.let { "$it${if (isInferred) "*" else ""}" } ?: "-"

    /**
     * Inferred cells show a PCI only when it came from history or from the primary.
     */
    val pciDisplay: String
        get() = if (isInferred && !inferredPciFromHistory && !inferredPciFromPrimary) {
            "-"
        } else {
            // The PCI is zero-padded and followed by its mod-3 group, so 7 gives "007/1".
            raw.pci?.takeIf { it >= 0 }?.let { pci ->
                "%03d/%d%s".format(pci, pci % 3, if (isInferred) "*" else "")
            } ?: "-"
        }

    val rsrpDisplay: String
        get() = raw.rsrp?.takeIf { it in -140..-44 }?.toString() ?: "-"

    val rsrqDisplay: String
        get() = raw.rsrq?.takeIf { it in -40..0 }?.toString() ?: "-"

    val snrDisplay: String
        get() {
            val snr = raw.snrTenthDb ?: return "-"
            // Small values are taken as whole dB, larger ones as tenths of a dB.
            val db = when {
                snr in -20..50 -> snr
                // 125 becomes 12.5 and rounds to 13. A result of 0 dB is rejected, and so is
                // anything above 47.
                snr in -200..500 -> (snr / 10.0).roundToInt()
                else -> null
            }?.takeIf { it in -20..47 && it != 0 }
            return db?.toString() ?: "-"
        }
}
