/*
 * Matches each raw LTE cell's EARFCN against every carrier's bands, drops cells with no match, and
 * sorts by label, then strongest RSRP (missing RSRP last), then EARFCN and PCI.
 */
package tw.quaverio.telecom

object NearbyScanClassifier {
    fun classify(input: List<RawLteCell>): List<NearbyScanCell> = input.mapNotNull { raw ->
        val matches = TaiwanBands.getByCarrier().mapNotNull { (carrier, bands) ->
            val band = bands.firstOrNull { raw.earfcn in it.earfcns }
            if (band != null) carrier to band else null
        }
        if (matches.isEmpty()) {
            null
        } else {
            // Carrier and band come from the first match in getByCarrier order, so the label may
            // name a different carrier.
            val carrier = matches.first().first
            // Cells matching TWM or TSTAR bands are labelled as TWM
            val carrierLabel = if (matches.any { it.first == Carrier.TWM || it.first == Carrier.TSTAR }) Carrier.TWM.displayName else matches.first().first.displayName
            NearbyScanCell(carrier, carrierLabel, raw, matches.first().second)
        }
    }.sortedWith(compareBy<NearbyScanCell> { it.carrierLabel }.thenByDescending { it.raw.rsrp ?: Int.MIN_VALUE }.thenBy { it.raw.earfcn }.thenBy { it.raw.pci })
}
