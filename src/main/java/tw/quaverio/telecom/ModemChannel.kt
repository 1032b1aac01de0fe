/*
 * Immutable snapshot of one physical channel: network type, serving role, band, channel, cell ID,
 * bandwidth.
 */
package tw.quaverio.telecom

data class ModemChannel(
    val network: String,
    val primary: Boolean,
    val band: Int?,
    val channel: Int?,
    val pci: Int?,
    val bandwidthKhz: Int?
)
