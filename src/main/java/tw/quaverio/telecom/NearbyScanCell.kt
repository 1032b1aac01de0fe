/*
 * Groups a scanned raw LTE cell with its carrier, carrier label and band definition.
 */
package tw.quaverio.telecom

data class NearbyScanCell(
    val carrier: Carrier,
    val carrierLabel: String,
    val raw: RawLteCell,
    val band: BandDefinition
)
