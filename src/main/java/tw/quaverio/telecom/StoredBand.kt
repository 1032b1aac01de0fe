/*
 * Holds one band number and EARFCN pair, sorted by band then channel. It renders either the raw
 * stored values or a label that merges the two channels shared by B38 and B41.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValuesBy

data class StoredBand(
    val bandNumber: Int,
    val earfcn: Int
) : Comparable<StoredBand> {
    override fun compareTo(other: StoredBand): Int {
        // Sorts by band number first and EARFCN second, so StoredBand(38, 38098) comes before
        // StoredBand(41, 100).
        return compareValuesBy(
            this,
            other,
            StoredBand::bandNumber,
            StoredBand::earfcn
        )
    }

    // Maps the B41 channels that share a frequency with B38 onto their B38 form.
    fun normalized(): StoredBand {
        return when (bandNumber to earfcn) {
            41 to 40540 -> StoredBand(38, 37900)
            41 to 40738 -> StoredBand(38, 38098)
            else -> this
        }
    }

    fun displayBandLabel(): String {
        return when (bandNumber to earfcn) {
            // Both the B38 and B41 forms of each shared channel get the same label, so the label
            // does not depend on which form was stored.
            38 to 37900, 41 to 40540, 38 to 38098, 41 to 40738 -> "B38/B41"
            else -> "B$bandNumber"
        }
    }

    fun displayEarfcnLabel(): String {
        return when (bandNumber to earfcn) {
            38 to 37900, 41 to 40540 -> "37900/40540"
            38 to 38098, 41 to 40738 -> "38098/40738"
            else -> earfcn.toString()
        }
    }

    /**
     * Keeps the stored values as they are, so (41, 40540) gives "B41[40540]" here but
     * "B38/B41[37900/40540]" from display().
     */
    fun storageDisplay(): String {
        return "B$bandNumber[$earfcn]"
    }

    fun display(): String {
        return "${displayBandLabel()}[${displayEarfcnLabel()}]"
    }
}
