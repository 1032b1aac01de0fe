/*
 * Turns one raw NR cell reading and an optional band profile into the display strings of a cell
 * table. Each getter prefers values measured on the raw cell and falls back to profile or LTE
 * values, which are marked with a trailing asterisk. It shows "-" when nothing valid remains. The
 * flags isInferred, isManualSelection and directOnly decide which sources each getter may use.
 * Companion builders make a placeholder primary cell and a manual-profile copy of an existing
 * cell.
 */
package tw.quaverio.telecom

import android.telephony.CellInfo
import kotlin.math.roundToInt

internal data class DisplayNrCell(
    val raw: RawNrCell,
    val role: NrCellRole,
    private val profile: TaiwanNrProfile?,
    val directBandwidthKhz: Int?,
    private val ltePrimaryPci: Int?,
    val isInferred: Boolean = false,
    val isManualSelection: Boolean = false,
    val directOnly: Boolean = false,
    val directSecondaryIndex: Int? = null
) {
    val roleDisplay: String
        get() {
            // A direct secondary index overrides the role label, so index 2 shows "S2".
            if (directSecondaryIndex != null) {
                return "S$directSecondaryIndex"
            }
            return role.label
        }

    private val reportedBand: Int?
        get() {
            return raw.reportedBands.firstOrNull { it > 0 }
        }

    val bandDisplay: String
        get() {
            // A directOnly cell ignores the profile and shows only the first positive reported
            // band, so bands [0, 78] give "N78".
            if (directOnly) {
                val reported = reportedBand
                if (reported != null) {
                    return "N%02d".format(reported)
                }
                return "-"
            }
            // This carrier and NRARFCN pair gets a combined label ahead of every rule except
            // directOnly.
            if (profile?.carrier == Carrier.FET && raw.nrarfcn == 517_230) {
                return "N38/41"
            }
            if (isManualSelection) {
                if (profile != null) {
                    return "N%02d*".format(profile.bandNumber)
                }
                return "-"
            }
            if (profile != null) {
                return if (isInferred) {
                    "N%02d".format(profile.bandNumber)
                } else {
                    val nrarfcn = raw.nrarfcn
                    // An NRARFCN in 0..3277165 counts as measured, so the band shows plain; any
                    // other value gets an asterisk.
                    if (nrarfcn in 0..<3_278_166) {
                        "N%02d".format(profile.bandNumber)
                    } else {
                        "N%02d*".format(profile.bandNumber)
                    }
                }
            }
            val reported = reportedBand
            if (reported != null) {
                return "N%02d".format(reported)
            }
            return "-"
        }

    val resolvedBandwidthMhz: Int?
        get() {
            if (directBandwidthKhz != null) {
                // Integer division truncates, so 99_990 kHz shows as 99.
                return directBandwidthKhz / 1000
            }
            return profile?.bandwidthMhz?.takeUnless { directOnly }
        }

    val bandwidthDisplay: String
        get() {
            if (isManualSelection) {
                if (profile != null) {
                    return "${profile.bandwidthMhz}*"
                }
                return "-"
            }
            if (directBandwidthKhz != null) {
                val bandwidth = directBandwidthKhz / 1000
                return if (isInferred) {
                    "$bandwidth*"
                } else {
                    bandwidth.toString()
                }
            }
            // A profile bandwidth with no direct value is marked with an asterisk and is
            // suppressed for directOnly cells.
            return profile?.bandwidthMhz?.takeUnless { directOnly }?.let { "$it*" } ?: "-"
        }

    val nrarfcnDisplay: String
        get() {
            if (isManualSelection) {
                return profile?.nrarfcn?.let { "$it*" } ?: "-"
            }
            // A valid raw NRARFCN shows plain; otherwise the profile's value shows with an
            // asterisk, unless the cell is directOnly.
            return raw.nrarfcn
                .takeIf { it in 0..<3_278_166 }
                ?.toString()
                ?: profile
                ?.takeUnless { directOnly }
                ?.nrarfcn
                ?.let { "$it*" }
                ?: "-"
        }

    val pciDisplay: String
        get() {
            if (isInferred || isManualSelection) return "-"
            // Shows the PCI together with its value modulo 3, so 517 becomes "517/1".
            raw.pci.takeIf { it in 0..<1_008 }?.let { pci ->
                return "%03d/%d".format(pci, pci % 3)
            }
            // Falls back to an LTE primary PCI in 0..503, marked with an asterisk.
            return ltePrimaryPci
                ?.takeIf { !directOnly && it in 0..<504 }
                ?.let { pci -> "%03d/%d*".format(pci, pci % 3) }
                ?: "-"
        }

    val ssRsrpDisplay: String
        get() = raw.ssRsrp
            ?.takeIf { it in -140..-44 }
            ?.toString()
            ?: "-"

    val ssRsrqDisplay: String
        get() = raw.ssRsrq
            ?.takeIf { it in -40..0 }
            ?.toString()
            ?: "-"

    val ssSnrDisplay: String
        get() {
            // Values outside the dB range are taken as tenths of a dB.
            val decoded = raw.ssSinr?.let { reported ->
                when (reported) {
                    in -20..50 -> reported
                    in -200..500 -> (reported / 10.0).roundToInt()
                    else -> null
                }
            }
            // A decoded 0 survives only when RSRP or RSRQ is in range, so a bare 0 reading shows
            // "-".
            val hasRsCorrelation = raw.ssRsrp in -140..-44 || raw.ssRsrq in -40..0
            // Raw 235 decodes as 23.5 and rounds to 24. Results above 47 are dropped even though
            // 48..50 pass decoding.
            return decoded
                ?.takeIf { it in -20..47 && (it != 0 || hasRsCorrelation) }
                ?.toString()
                ?: "-"
        }

    /**
     * Manual selections never count, even when all three fields show "-".
     */
    val hasNoResolvablePrimaryIdentity: Boolean
        get() = role == NrCellRole.PRIMARY &&
            !isManualSelection &&
            bandDisplay == "-" &&
            bandwidthDisplay == "-" &&
            nrarfcnDisplay == "-"

    companion object {
        /**
         * Builds a primary with a placeholder raw cell and no profile, so its PCI can fall back to
         * ltePrimaryPci.
         */
        fun unresolvedPrimary(ltePrimaryPci: Int?): DisplayNrCell {
            return DisplayNrCell(
                raw = RawNrCell(
                    -1,
                    -1,
                    null,
                    null,
                    null,
                    false,
                    CellInfo.CONNECTION_NONE
                ),
                role = NrCellRole.PRIMARY,
                profile = null,
                directBandwidthKhz = null,
                ltePrimaryPci = ltePrimaryPci
            )
        }

        fun manualPrimary(
            profile: TaiwanNrProfile,
            source: DisplayNrCell
        ): DisplayNrCell {
            // Keeps the source's measurements but switches to manual mode. Band, bandwidth and
            // NRARFCN then come from the profile with an asterisk, and PCI shows "-".
            return source.copy(
                role = NrCellRole.PRIMARY,
                profile = profile,
                directBandwidthKhz = null,
                isInferred = false,
                isManualSelection = true
            )
        }
    }
}
