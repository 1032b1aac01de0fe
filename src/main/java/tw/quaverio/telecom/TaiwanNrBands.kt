/*
 * Holds a fixed table of Taiwan NR carrier profiles and answers lookups against it. Per-carrier
 * queries go through profilesFor, which gives TSTAR the TWM rows before filtering. Manual
 * selection lists the profiles that can be primary and turns each into a "band:bandwidth:arfcn"
 * token. Measured cells are matched by exact ARFCN, or narrowed by reported band, role, LTE
 * serving bands and bandwidth.
 */
package tw.quaverio.telecom

object TaiwanNrBands {
    private val profiles = listOf(
        TaiwanNrProfile(Carrier.CHT, 1, 20, 432_030),
        TaiwanNrProfile(Carrier.CHT, 8, 10, 191_090),
        TaiwanNrProfile(Carrier.CHT, 78, 90, 630_912),
        TaiwanNrProfile(Carrier.CHT, 78, 90, 628_704),
        TaiwanNrProfile(Carrier.FET, 1, 15, 423_507),
        TaiwanNrProfile(Carrier.FET, 28, 5, 156_010, secondaryOnly = true),
        TaiwanNrProfile(Carrier.FET, 28, 20, 152_670),
        TaiwanNrProfile(Carrier.FET, 38, 40, 517_230, secondaryOnly = true),
        TaiwanNrProfile(Carrier.FET, 41, 40, 517_230, secondaryOnly = true),
        TaiwanNrProfile(Carrier.FET, 78, 80, 623_328),
        TaiwanNrProfile(Carrier.TWM, 28, 20, 158_690),
        TaiwanNrProfile(Carrier.TWM, 78, 40, 620_736),
        TaiwanNrProfile(Carrier.TWM, 78, 60, 634_752),
    )

    /**
     * These are the table's MHz bandwidths times 1000, e.g. 90 MHz as 90_000.
     */
    val validBandwidthsKhz = setOf(5_000, 10_000, 15_000, 20_000, 40_000, 60_000, 80_000, 90_000)

    internal fun profilesFor(carrier: Carrier): List<TaiwanNrProfile> {
        // UNKNOWN has no rows, so it gets an empty list.
        val target = if (carrier == Carrier.TSTAR) Carrier.TWM else carrier
        return profiles.filter { it.carrier == target }
    }

    /**
     * Gives null when the ARFCN is absent or belongs to more than one carrier. 517230 appears
     * twice but only for FET, so distinct reduces it to FET.
     */
    fun carrierForArfcn(nrarfcn: Int): Carrier? =
        profiles.asSequence()
            .filter { it.nrarfcn == nrarfcn }
            .map { it.carrier }
            .distinct()
            .singleOrNull()

    /**
     * Results are sorted by band, then bandwidth, then ARFCN, so CHT yields B1, B8, then B78
     * 630912.
     */
    fun manualPrimaryProfiles(carrier: Carrier): List<TaiwanNrProfile> =
        profilesFor(carrier)
            .filterNot {
                if (it.secondaryOnly) {
                    return@filterNot true
                }
                // CHT 628704 is not offered for manual primary selection.
                if (carrier == Carrier.CHT && it.nrarfcn == 628_704) {
                    return@filterNot true
                }
                false
            }
            .distinctBy { Triple(it.bandNumber, it.bandwidthMhz, it.nrarfcn) }
            .sortedWith(compareBy<TaiwanNrProfile> { it.bandNumber }
                .thenBy { it.bandwidthMhz }
                .thenBy { it.nrarfcn })

    /**
     * manualPrimaryProfile matches this exact string, e.g. "78:90:630912".
     */
    fun manualProfileToken(profile: TaiwanNrProfile): String =
        "${profile.bandNumber}:${profile.bandwidthMhz}:${profile.nrarfcn}"

    /**
     * Gives null for a token outside the carrier's manual list, e.g. CHT "78:90:628704".
     */
    fun manualPrimaryProfile(carrier: Carrier, token: String): TaiwanNrProfile? =
        manualPrimaryProfiles(carrier).firstOrNull { manualProfileToken(it) == token }

    internal fun measuredProfile(carrier: Carrier, raw: RawNrCell): TaiwanNrProfile? {
        // An ARFCN outside the valid NR range 0..3,278,165 gives null.
        if (raw.nrarfcn !in 0..3_278_165) return null
        val band = raw.reportedBands.firstOrNull { it > 0 }
        val candidates = profilesFor(carrier).filter { it.nrarfcn == raw.nrarfcn }
        // A unique ARFCN match is returned whatever band was reported. For FET 517230, a reported
        // band 41 picks B41 and anything else falls back to B38. Other shared sets give null.
        candidates.singleOrNull()?.let { return it }
        // A shared ARFCN is only resolved for the B38/B41 pair.
        return candidates.firstOrNull { band != null && it.bandNumber == band }
            ?.takeIf { candidates.map { c -> c.bandNumber }.toSet() == setOf(38, 41) }
            ?: candidates.takeIf { candidate ->
                candidate.map { it.bandNumber }.toSet() == setOf(38, 41)
            }?.firstOrNull { it.bandNumber == 38 }
    }

    private fun isAllowed(
        profile: TaiwanNrProfile,
        role: NrCellRole,
        lteServingBands: Set<String>,
    ): Boolean {
        // Secondary-only rows are rejected for any role other than SECONDARY.
        if (profile.secondaryOnly && role != NrCellRole.SECONDARY) return false
        return when (profile.carrier) {
            // CHT B1 or B8 is rejected while LTE is serving on the same band.
            Carrier.CHT -> when (profile.bandNumber) {
                1 -> !lteServingBands.contains("B01")
                8 -> !lteServingBands.contains("B08")
                else -> true
            }
            // A FET secondary on B38 or B41 is rejected when LTE serves B28, B38 or B41.
            Carrier.FET -> !(
                role == NrCellRole.SECONDARY &&
                    profile.bandNumber in setOf(38, 41) &&
                    lteServingBands.any { it in setOf("B28", "B38", "B41") }
                )
            Carrier.TWM, Carrier.TSTAR ->
                profile.bandNumber != 28 || !lteServingBands.contains("B28")
            // UNKNOWN is never allowed.
            Carrier.UNKNOWN -> false
        }
    }

    internal fun matchingProfiles(
        carrier: Carrier,
        raw: RawNrCell,
        role: NrCellRole,
        lteServingBands: Set<String>,
        directBandwidthKhz: Int?,
    ): List<TaiwanNrProfile> {
        // Each filter below applies only when its input is known. With no positive band, an
        // out-of-range ARFCN or a null bandwidth, that filter passes everything.
        val band = raw.reportedBands.firstOrNull { it > 0 }
        val nrarfcn = raw.nrarfcn
        return profilesFor(carrier)
            .filter { isAllowed(it, role, lteServingBands) }
            .filter { band == null || it.bandNumber == band }
            .filter { nrarfcn !in 0..3_278_165 || it.nrarfcn == nrarfcn }
            .filter { directBandwidthKhz == null || it.bandwidthMhz * 1_000 == directBandwidthKhz }
    }
}
