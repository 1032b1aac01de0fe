/*
 * Decides whether a channel may be used for inference, based on a per-carrier table of NR ARFCNs
 * that clash with specific LTE EARFCNs. Both checks read the same table, and both first map TSTAR
 * onto TWM's rules.
 */
package tw.quaverio.telecom

object EndcCombinationRules {
    private val excludedNrArfcnsByLteEarfcn: Map<Carrier, Map<Int, Set<Int>>> = mapOf(
        Carrier.FET to mapOf(
            9310 to setOf(152670),
            9435 to setOf(156010),
        ),
        Carrier.TWM to mapOf(9560 to setOf(158960)),
        Carrier.CHT to mapOf(
            500 to setOf(432030),
            525 to setOf(432030),
            3650 to setOf(191090),
            3750 to setOf(191090),
        ),
    )

    /**
     * True unless this carrier's exclusion set for lteEarfcn shares an element with
     * activeNrArfcns. For example, CHT with 500 and {432030} gives false. An unlisted carrier or
     * EARFCN gives true.
     */
    fun allowsLteInference(
        carrier: Carrier,
        lteEarfcn: Int,
        activeNrArfcns: Set<Int>,
    ): Boolean = excludedNrArfcnsByLteEarfcn[carrier.normalizedCarrier()]
        ?.get(lteEarfcn)
        ?.none(activeNrArfcns::contains)
        ?: true

    /**
     * False if the exclusion set of any serving EARFCN contains nrArfcn, so an empty serving set
     * gives true.
     */
    fun allowsNrInference(
        carrier: Carrier,
        nrArfcn: Int,
        lteServingEarfcn: Set<Int>,
    ): Boolean = lteServingEarfcn.none { lteEarfcn ->
        nrArfcn in excludedNrArfcnsByLteEarfcn[carrier.normalizedCarrier()]
            ?.get(lteEarfcn)
            .orEmpty()
    }

    private fun Carrier.normalizedCarrier(): Carrier = if (this == Carrier.TSTAR) Carrier.TWM else this
}
