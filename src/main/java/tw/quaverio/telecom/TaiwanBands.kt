/*
 * Keeps fixed per-carrier tables of LTE bands and channel bandwidths keyed by EARFCN, and answers
 * lookups against them. The band list drives find, the any-carrier membership test and the alert
 * check. bandwidthMhz reads only its own separate map, so the two tables are consulted
 * independently.
 */
package tw.quaverio.telecom

object TaiwanBands {
    /**
     * One carrier may list the same frequency label in several entries with different EARFCN sets;
     * TWM and TSTAR hold identical lists.
     */
    private val byCarrier: Map<Carrier, List<BandDefinition>> = mapOf(
        Carrier.CHT to listOf(
            BandDefinition("900 MHz", "B08", setOf(3650, 3750)),
            BandDefinition("1800 MHz", "B03", setOf(1400)),
            BandDefinition("1800 MHz", "B03", setOf(1750)),
            BandDefinition("2100 MHz", "B01", setOf(500, 525)),
            BandDefinition("2600 MHz", "B07", setOf(3050)),
            BandDefinition("2600 MHz", "B07", setOf(3400))
        ),
        Carrier.FET to listOf(
            BandDefinition("700 MHz", "B28", setOf(9310, 9435)),
            BandDefinition("1800 MHz", "B03", setOf(1550)),
            BandDefinition("2100 MHz", "B01", setOf(50, 75)),
            BandDefinition("2600 MHz", "B07", setOf(3250)),
            BandDefinition("TDD 2600 MHz", "B38", setOf(37900, 38098), true),
            BandDefinition("TDD 2600 MHz", "B41", setOf(40540, 40738), true)
        ),
        Carrier.TWM to listOf(
            BandDefinition("700 MHz", "B28", setOf(9560)),
            BandDefinition("900 MHz", "B08", setOf(3525, 3550)),
            BandDefinition("1800 MHz", "B03", setOf(1275)),
            BandDefinition("2100 MHz", "B01", setOf(250)),
            BandDefinition("2100 MHz", "B01", setOf(375)),
            BandDefinition("2600 MHz", "B07", setOf(2850))
        ),
        Carrier.TSTAR to listOf(
            BandDefinition("700 MHz", "B28", setOf(9560)),
            BandDefinition("900 MHz", "B08", setOf(3525, 3550)),
            BandDefinition("1800 MHz", "B03", setOf(1275)),
            BandDefinition("2100 MHz", "B01", setOf(250)),
            BandDefinition("2100 MHz", "B01", setOf(375)),
            BandDefinition("2600 MHz", "B07", setOf(2850))
        )
    )

    fun getByCarrier(): Map<Carrier, List<BandDefinition>> = byCarrier

    /**
     * Returns the first entry of that carrier whose set contains the EARFCN, or null when none
     * matches; for example, CHT with 1750 yields the second 1800 MHz entry.
     */
    fun find(carrier: Carrier, earfcn: Int): BandDefinition? =
        byCarrier[carrier].orEmpty().firstOrNull { earfcn in it.earfcns }

    fun isKnownInAnyCarrier(earfcn: Int): Boolean =
        byCarrier.values.any { definitions -> definitions.any { earfcn in it.earfcns } }

    /**
     * An EARFCN is flagged for alerts when it is retired or repurposed, or when no carrier
     * lists it at all.
     */
    fun isUnexpectedForAlert(earfcn: Int): Boolean =
        earfcn in RETIRED_OR_REPURPOSED_EARFCNS || !isKnownInAnyCarrier(earfcn)

    /**
     * Null when the carrier has no map or the EARFCN is absent from it; keys need not match the
     * band list, so CHT 550 gives 10 while find(CHT, 550) is null.
     */
    fun bandwidthMhz(carrier: Carrier, earfcn: Int): Int? = bandwidths[carrier]?.get(earfcn)

    private val bandwidths: Map<Carrier, Map<Int, Int>> = mapOf(
        Carrier.CHT to mapOf(
            3650 to 10, 3750 to 10, 1400 to 10, 3400 to 10,
            550 to 10, 525 to 15, 1750 to 20, 3050 to 20, 500 to 20
        ),
        Carrier.FET to mapOf(
            9435 to 5, 50 to 10, 75 to 15, 9310 to 20, 1550 to 20,
            3250 to 20, 37900 to 20, 38098 to 20, 40540 to 20, 40738 to 20
        ),
        Carrier.TWM to mapOf(
            3525 to 5, 375 to 5, 3550 to 10, 1275 to 15,
            9560 to 20, 250 to 20, 2850 to 20
        ),
        Carrier.TSTAR to mapOf(
            3525 to 5, 375 to 5, 3550 to 10, 1275 to 15,
            9560 to 20, 250 to 20, 2850 to 20
        )
    )

    /**
     * Membership here flags an EARFCN even when a carrier lists it: 3550 is in the TWM 900 MHz
     * set, yet isUnexpectedForAlert(3550) is true.
     */
    private val RETIRED_OR_REPURPOSED_EARFCNS = setOf(50, 550, 3550)
}
