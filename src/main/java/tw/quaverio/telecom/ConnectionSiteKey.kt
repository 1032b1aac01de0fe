/*
 * Identifies a site by radio technology, PLMN and eNB; data-class equality lets it serve as a map
 * key.
 */
package tw.quaverio.telecom

internal data class ConnectionSiteKey(
    val rat: RadioAccessTechnology,
    val plmn: String,
    val enb: Long,
)
