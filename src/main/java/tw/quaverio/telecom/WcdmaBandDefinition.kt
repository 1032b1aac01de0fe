/*
 * Describes a WCDMA band and its UARFCNs; bandwidth defaults to 5 MHz.
 */
package tw.quaverio.telecom

data class WcdmaBandDefinition(
    val label: String,
    val band: String,
    val uarfcn: Set<Int>,
    val bandwidthMhz: Int = 5
)
