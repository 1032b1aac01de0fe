/*
 * Describes a carrier's NR band, MHz bandwidth and ARFCN; secondaryOnly limits the profile to
 * secondary cells.
 */
package tw.quaverio.telecom

data class TaiwanNrProfile(
    val carrier: Carrier,
    val bandNumber: Int,
    val bandwidthMhz: Int,
    val nrarfcn: Int,
    val secondaryOnly: Boolean = false,
)
