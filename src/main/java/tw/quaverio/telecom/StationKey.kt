/*
 * Identifies a station by rat, plmn, tac and enb, using value equality.
 */
package tw.quaverio.telecom

internal data class StationKey(
    val rat: RadioAccessTechnology,
    val plmn: String,
    val tac: Int,
    val enb: Long
)
