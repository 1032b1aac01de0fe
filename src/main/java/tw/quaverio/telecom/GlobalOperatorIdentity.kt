/*
 * Holds display data for an operator: PLMN, name, country, accent colour and logo.
 */
package tw.quaverio.telecom

data class GlobalOperatorIdentity(
    val plmn: String?,
    val displayName: String,
    val countryIso: String?,
    val countryName: String?,
    val accent: Long,
    val logoRes: Int? = null,
    val hasBundledBrandLogo: Boolean
)
