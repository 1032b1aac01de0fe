/*
 * Pairs each payment method with its API string and label. fromApi returns null for an unmatched
 * string.
 */
package tw.quaverio.telecom

enum class LicensePaymentMethod(val apiValue: String, val label: String) {
    CREDIT("Credit", "信用卡一次付清"),
    TWQR("TWQR", "TWQR 行動支付");

    companion object {
        fun fromApi(value: String): LicensePaymentMethod? =
            entries.firstOrNull { it.apiValue == value }
    }
}
