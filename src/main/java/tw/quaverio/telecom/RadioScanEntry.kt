/*
 * One radio scan entry: an access network type code with its band and channel sets.
 */
package tw.quaverio.telecom

data class RadioScanEntry(
    val ran: Int,
    val bands: Set<Int>,
    val channels: Set<Int>,
)
