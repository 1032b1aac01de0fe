/*
 * Pairs a merchant trade number with its status text and a nullable paid-license expiry time.
 */
package tw.quaverio.telecom

data class LicensePurchaseStatus(
    val merchantTradeNo: String,
    val status: String,
    val paidLicenseExpiresAtMillis: Long?,
)
