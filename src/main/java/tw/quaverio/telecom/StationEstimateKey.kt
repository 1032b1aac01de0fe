/*
 * Data class, so equality and hashing cover plmn, enb and locationId together.
 */
package tw.quaverio.telecom

internal data class StationEstimateKey(
    val plmn: String?,
    val enb: Long,
    val locationId: Int,
)
