/*
 * Keys a station by access technology, PLMN, TAC and eNB, compared by value as a data class.
 */
package tw.quaverio.telecom

internal data class DatabaseStationIdentity(
    val rat: RadioAccessTechnology,
    val plmn: String,
    val tac: Int,
    val enb: Long
)
