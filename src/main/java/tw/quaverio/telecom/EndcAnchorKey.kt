/*
 * Value key pairing a plmn string with a Long enb, using data-class equality and hashing.
 */
package tw.quaverio.telecom

internal data class EndcAnchorKey(
    val plmn: String,
    val enb: Long,
)
