/*
 * Keeps one fixed LTE spectrum plan each for CHT, FET and TWM and returns the plan that matches a
 * SIM's PLMN code; the plans are built once, when the object is first used.
 */
package tw.quaverio.telecom

object TaiwanLteLockPlans {
    private val cht = LteSpectrumPlan(
        Carrier.CHT,
        listOf(
            LteSpectrumBlock("900", 8, 3650, 10),
            LteSpectrumBlock("900", 8, 3750, 10),
            LteSpectrumBlock("1800", 3, 1400, 10),
            LteSpectrumBlock("1800", 3, 1750, 20),
            LteSpectrumBlock("2100", 1, 500, 20),
            LteSpectrumBlock("2600", 7, 3050, 20),
            LteSpectrumBlock("2600", 7, 3400, 10)
        )
    )

    /**
     * The two TD2600 blocks take a fifth argument. Its values, 40540 and 40738, are the channels
     * TaiwanLteFrequencyPositions labels TD2500 D5 and D6, paired here with 37900 (D5) and 38098
     * (D6).
     */
    private val fet = LteSpectrumPlan(
        Carrier.FET,
        listOf(
            LteSpectrumBlock("700", 28, 9310, 20),
            LteSpectrumBlock("700", 28, 9435, 5),
            LteSpectrumBlock("1800", 3, 1550, 20),
            LteSpectrumBlock("2100", 1, 75, 15),
            LteSpectrumBlock("2600", 7, 3250, 20),
            LteSpectrumBlock("TD2600", 38, 37900, 20, 40540),
            LteSpectrumBlock("TD2600", 38, 38098, 20, 40738)
        )
    )

    private val twm = LteSpectrumPlan(
        Carrier.TWM,
        listOf(
            LteSpectrumBlock("700", 28, 9560, 20),
            LteSpectrumBlock("900", 8, 3525, 5),
            LteSpectrumBlock("1800", 3, 1275, 15),
            LteSpectrumBlock("2100", 1, 250, 20),
            LteSpectrumBlock("2100", 1, 375, 5),
            LteSpectrumBlock("2600", 7, 2850, 20)
        )
    )

    /**
     * Both "46689" and "46697" return the same TWM plan object; null or any other code returns
     * null, so callers must handle a missing plan.
     */
    fun forSimPlmn(plmn: String?): LteSpectrumPlan? = when (plmn) {
        "46692" -> cht
        "46601" -> fet
        "46689", "46697" -> twm
        else -> null
    }

    const val SOURCE = "https://spectrum-notes.example/Telecom/SpectrumInfo466_v1/spectrum/allocation_diagram.html"
}
