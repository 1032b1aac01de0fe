/*
 * Band display modes, each pairing a stored preference string with its display label.
 */
package tw.quaverio.telecom

enum class LteBandPresentation(
    val preferenceValue: String,
    val label: String
) {
    BAND_AND_EARFCN("band_and_earfcn", "頻段+頻點"),
    FREQUENCY_AND_POSITION("frequency_and_position", "頻率+頻位")
}
