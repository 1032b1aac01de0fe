/*
 * Describes one carrier frequency block and builds its display labels.
 */
package tw.quaverio.telecom

data class LteSpectrumBlock(
    val frequency: String,
    val band: Int,
    val earfcn: Int,
    val bandwidthMhz: Int,
    val alternateEarfcn: Int? = null,
) {
    /**
     * Any block with an alternateEarfcn shows "Band 38/41" whatever its band field holds.
     */
    val bandLabel: String
        get() = if (alternateEarfcn == null) "Band $band" else "Band 38/41"

    val channelLabel: String
        get() = if (alternateEarfcn == null) {
            "[$earfcn]"
        } else {
            "[$earfcn/$alternateEarfcn]"
        }
}
