/*
 * Turns a carrier and an LTE channel number (EARFCN) into a frequency label and a block label.
 * resolve first looks the channel up in a fixed per-carrier table. When the carrier or the channel
 * is not there, it falls back to frequencyForBand, which derives only the frequency label from the
 * band string and leaves the block label as "-".
 */
package tw.quaverio.telecom

object TaiwanLteFrequencyPositions {
    private val positions: Map<Carrier, Map<Int, LteFrequencyPosition>> = mapOf(
        Carrier.CHT to mapOf(
            3400 to LteFrequencyPosition("2600", "D4"),
            3050 to LteFrequencyPosition("2600", "D2"),
            1750 to LteFrequencyPosition("1800", "C5"),
            1400 to LteFrequencyPosition("1800", "C2"),
            3750 to LteFrequencyPosition("900", "B3"),
            3650 to LteFrequencyPosition("900", "B2"),
            525 to LteFrequencyPosition("2100", "E9"),
            500 to LteFrequencyPosition("2100", "E10")
        ),
        Carrier.FET to mapOf(
            1550 to LteFrequencyPosition("1800", "C3"),
            3250 to LteFrequencyPosition("2600", "D3"),
            38098 to LteFrequencyPosition("TD2600", "D6"),
            37900 to LteFrequencyPosition("TD2600", "D5"),
            40738 to LteFrequencyPosition("TD2500", "D6"),
            40540 to LteFrequencyPosition("TD2500", "D5"),
            9435 to LteFrequencyPosition("700", "A3"),
            9310 to LteFrequencyPosition("700", "A1"),
            75 to LteFrequencyPosition("2100", "E1")
        ),
        Carrier.TWM to mapOf(
            2850 to LteFrequencyPosition("2600", "D1"),
            1275 to LteFrequencyPosition("1800", "C1"),
            3525 to LteFrequencyPosition("900", "B1"),
            250 to LteFrequencyPosition("2100", "E4"),
            375 to LteFrequencyPosition("2100", "E8"),
            9560 to LteFrequencyPosition("700", "A4")
        )
    )

    fun resolve(carrier: Carrier, band: String, earfcn: Int): LteFrequencyPosition {
        // TSTAR has no table of its own and shares TWM's, so TSTAR with EARFCN 2850 resolves to
        // ("2600", "D1").
        val lookupCarrier = if (carrier == Carrier.TSTAR) Carrier.TWM else carrier
        // Fallback example: CHT with band "B03*" and EARFCN 1300 is not in CHT's table, so the
        // result is ("1800", "-").
        return positions[lookupCarrier]?.get(earfcn)
            ?: LteFrequencyPosition(frequencyForBand(band), "-")
    }

    /**
     * removeSuffix drops one trailing "*" only, so "B03*" matches "B03"; any band not listed gives
     * "-".
     */
    private fun frequencyForBand(band: String): String = when (band.removeSuffix("*")) {
        "B01" -> "2100"
        "B03" -> "1800"
        "B07" -> "2600"
        "B08" -> "900"
        "B28" -> "700"
        "B38" -> "TD2600"
        "B41" -> "TD2500"
        else -> "-"
    }
}
