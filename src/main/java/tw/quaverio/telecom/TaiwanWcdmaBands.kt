package tw.quaverio.telecom

object TaiwanWcdmaBands {
    /** CHT's WCDMA carriers, the only WCDMA table (the spectrum page lists it). */
    internal val cht = listOf(
        WcdmaBandDefinition("2100 MHz", "B01", setOf(10_762, 10_787)),
        WcdmaBandDefinition("900 MHz", "B08", setOf(3_087)),
    )

    /**
     * Only CHT has entries. Other carriers and unlisted UARFCNs return null.
     */
    fun find(carrier: Carrier, uarfcn: Int): WcdmaBandDefinition? =
        when (carrier) {
            Carrier.CHT -> cht.firstOrNull { uarfcn in it.uarfcn }
            else -> null
        }
}
