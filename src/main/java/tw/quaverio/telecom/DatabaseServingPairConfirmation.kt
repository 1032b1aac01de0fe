/*
 * A serving pair together with the count of consecutive samples that reported it.
 */
package tw.quaverio.telecom

internal data class DatabaseServingPairConfirmation(
    val pair: DatabaseServingPair,
    val consecutiveSamples: Int,
)
