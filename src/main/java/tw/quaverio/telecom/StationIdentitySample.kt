/*
 * Immutable pair of a tac and an enb value, compared by value.
 */
package tw.quaverio.telecom

internal data class StationIdentitySample(
    val tac: Int,
    val enb: Long
)
