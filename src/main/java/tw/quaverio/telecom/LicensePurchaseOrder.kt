/*
 * Holds one license purchase: its trade number, checkout URL, price in TWD and days of license
 * granted.
 */
package tw.quaverio.telecom

data class LicensePurchaseOrder(
    val merchantTradeNo: String,
    val checkoutUrl: String,
    val amountTwd: Int,
    val licenseDays: Int,
    val paymentMethod: LicensePaymentMethod,
    val paymentEnvironment: String,
)
