/*
 * Turns raw NR cell readings into display rows. It sorts them, gives each a role of P, S1 or N,
 * resolves a band profile and a reported bandwidth per row, and demotes serving rows that repeat
 * an NRARFCN. Bandwidths not used by serving rows then feed one synthesized S1 row, but only when
 * no S1 survived. Profile lookup is delegated to TaiwanNrBands and combination checks to
 * EndcCombinationRules. All working state (the serving counter, the NRARFCN set and the leftover
 * bandwidths) is local to one classify call.
 */
package tw.quaverio.telecom

import android.telephony.CellInfo

object NrCellClassifier {
    /**
     * Converts raw NR neighbor entries into a stable, priority-ordered display list.
     *
     * At most one P, one S1, and as many N cells as available appear. When no
     * secondary NR entry is present, one secondary profile may be synthesized from
     * the remaining direct bandwidths, LTE evidence and the combination rules.
     */
    internal fun classify(
        carrier: Carrier,
        input: List<RawNrCell>,
        lteServingBands: Set<String>,
        /** LTE serving EARFCN only. */
        lteServingEarfcn: Set<Int>,
        directBandwidthsKhz: List<Int>,
        ltePrimaryPci: Int?,
        /** Profile used for P when its NRARFCN is unavailable. */
        cachedPrimaryProfile: TaiwanNrProfile? = null,
    ): List<DisplayNrCell> {
        // Order decides roles: registered rows come first, then primary-serving, then
        // secondary-serving, then stronger RSRP with missing RSRP last, and a lower NRARFCN breaks
        // ties so equal inputs give the same order.
        val sorted = input.sortedWith(
            compareByDescending<RawNrCell> { it.isRegistered }
                .thenByDescending { it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING }
                .thenByDescending { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING }
                .thenByDescending { it.ssRsrp ?: Int.MIN_VALUE }
                .thenBy { it.nrarfcn },
        )
        var seenServing = 0
        val classified =
            sorted.map { raw ->
                val serving = raw.isRegistered || raw.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING ||
                    raw.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
                // Trace with three serving rows and one neighbor: the first serving row takes P
                // (counter 0→1), the second takes S1 (1→2), the third falls to N (2→3), and the
                // neighbor is N. A lone row is P even when it is not serving, and the counter
                // moves only for serving rows in a list of two or more.
                val role =
                    when {
                        sorted.size == 1 -> NrCellRole.PRIMARY
                        !serving -> NrCellRole.NEIGHBOR
                        seenServing++ == 0 -> NrCellRole.PRIMARY
                        seenServing == 2 -> NrCellRole.SECONDARY
                        else -> NrCellRole.NEIGHBOR
                    }
                val resolved = roleResolvedProfile(carrier, raw, role)
                // A cached profile fills in only for a P row whose measurement gave no profile and
                // whose NRARFCN is negative or at least 3_278_166. Such rows are marked
                // directOnly.
                val primaryFromCache =
                    if (role == NrCellRole.PRIMARY && resolved == null &&
                        (raw.nrarfcn < 0 || raw.nrarfcn >= 3_278_166)
                    ) {
                        cachedPrimaryProfile
                    } else {
                        null
                    }
                val effectiveProfile = resolved ?: primaryFromCache
                // Neighbors never claim a reported bandwidth, so they consume nothing from
                // directBandwidthsKhz below.
                val directKhz =
                    if (role == NrCellRole.NEIGHBOR) {
                        null
                    } else {
                        resolveDirectBandwidthKhz(
                            carrier,
                            raw,
                            resolved,
                            effectiveProfile,
                            role,
                            lteServingBands,
                            directBandwidthsKhz,
                        )
                    }
                // When neither measurement nor cache yields a profile, fall back to a unique match
                // for the role and bandwidth.
                val profile =
                    effectiveProfile ?: singleCandidate(carrier, raw, role, lteServingBands, directKhz)
                DisplayNrCell(
                    raw = raw,
                    role = role,
                    profile = profile,
                    directBandwidthKhz = directKhz,
                    ltePrimaryPci = ltePrimaryPci,
                    directOnly = primaryFromCache != null,
                )
            }
        val deduplicated =
            buildList {
                val servingDuplicateNrarfcns = mutableSetOf<Int>()
                classified.forEach { cell ->
                    // Only serving rows claim an NRARFCN; later serving duplicates are demoted to N.
                    if (
                        cell.role != NrCellRole.NEIGHBOR &&
                        cell.raw.nrarfcn >= 0 &&
                        cell.raw.nrarfcn < 3_278_166 &&
                        !servingDuplicateNrarfcns.add(cell.raw.nrarfcn)
                    ) {
                        // The demoted copy drops its bandwidth so it no longer counts as used when
                        // the leftovers are computed.
                        add(cell.copy(role = NrCellRole.NEIGHBOR, directBandwidthKhz = null))
                    } else {
                        add(cell)
                    }
                }
            }
        // Removes one occurrence per used bandwidth, so duplicates survive: reported [100000,
        // 100000] with P using 100000 leaves [100000].
        val directLeftKhz = directBandwidthsKhz.toMutableList()
        deduplicated
            .filter { it.role != NrCellRole.NEIGHBOR }
            .mapNotNull { it.directBandwidthKhz }
            .forEach { usedKhz ->
                val index = directLeftKhz.indexOf(usedKhz)
                if (index >= 0) directLeftKhz.removeAt(index)
            }
        // An S1 derived from real rows always wins; synthesis runs only when none exists.
        if (deduplicated.any { it.role == NrCellRole.SECONDARY }) {
            return deduplicated
        }
        // Tries the leftover bandwidths in reported order and keeps the first that yields exactly
        // one S1 profile allowed by the LTE EARFCN rules. The sequence stops evaluating after that
        // first hit.
        val synthesized =
            directLeftKhz
                .asSequence()
                .mapNotNull { khz ->
                    val raw = RawNrCell(-1, -1, null, null, null, false, CellInfo.CONNECTION_NONE)
                    TaiwanNrBands.matchingProfiles(carrier, raw, NrCellRole.SECONDARY, lteServingBands, khz)
                        .singleOrNull()
                        ?.takeIf {
                            EndcCombinationRules.allowsNrInference(
                                carrier,
                                it.nrarfcn,
                                lteServingEarfcn,
                            )
                        }
                        ?.let {
                            DisplayNrCell(
                                raw,
                                NrCellRole.SECONDARY,
                                it,
                                khz,
                                null,
                                directOnly = true,
                            )
                        }
                }
                .firstOrNull()
        // The synthesized row, if any, is appended after every real row.
        return deduplicated + listOfNotNull(synthesized)
    }

    private fun roleResolvedProfile(
        carrier: Carrier,
        raw: RawNrCell,
        role: NrCellRole,
    ): TaiwanNrProfile? {
        return TaiwanNrBands.measuredProfile(carrier, raw)
    }

    private fun resolveDirectBandwidthKhz(
        carrier: Carrier,
        raw: RawNrCell,
        measured: TaiwanNrProfile?,
        profile: TaiwanNrProfile?,
        role: NrCellRole,
        lteServingBands: Set<String>,
        directBandwidthsKhz: List<Int>,
    ): Int? {
        // A measured profile decides alone: its bandwidth in kHz (100 MHz gives 100000) is
        // returned only if it was reported, otherwise null with no further fallback.
        if (measured != null) {
            return (measured.bandwidthMhz * 1000).takeIf { it in directBandwidthsKhz }
        }
        // Fall back to the effective (possibly cached) profile when its bandwidth was reported.
        if (profile != null && profile.bandwidthMhz * 1000 in directBandwidthsKhz) {
            return profile.bandwidthMhz * 1000
        }
        // With exactly one reported bandwidth it is taken as-is, even if no profile matches it.
        if (directBandwidthsKhz.size == 1) {
            return directBandwidthsKhz.single()
        }
        // Otherwise the role's candidates must contain exactly one whose bandwidth was reported;
        // zero or several give null.
        return TaiwanNrBands.matchingProfiles(carrier, raw, role, lteServingBands, null)
            .singleOrNull { (it.bandwidthMhz * 1000) in directBandwidthsKhz }
            ?.let { it.bandwidthMhz * 1000 }
    }

    private fun singleCandidate(
        carrier: Carrier,
        raw: RawNrCell,
        role: NrCellRole,
        lteServingBands: Set<String>,
        expectedBandwidthKhz: Int?,
    ): TaiwanNrProfile? {
        val candidates = TaiwanNrBands.matchingProfiles(carrier, raw, role, lteServingBands, expectedBandwidthKhz)
        // A unique match wins outright. With none or several, a result can come only from the n78
        // rule below.
        if (candidates.size == 1) return candidates.single()
        // On an ambiguous row reporting n78, prefer the 630912 profile, else the first candidate.
        return if (78 in raw.reportedBands) {
            candidates.firstOrNull { it.nrarfcn == 630_912 } ?: candidates.firstOrNull()
        } else {
            null
        }
    }
}
