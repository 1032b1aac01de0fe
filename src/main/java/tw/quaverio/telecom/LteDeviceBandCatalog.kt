/*
 * Returns a fixed LTE band list for a few exact device identities, and an empty list for any other
 * device. The manufacturer is matched ignoring case, while the model and hardware SKU must match
 * exactly. The first matching branch wins.
 */
package tw.quaverio.telecom

object LteDeviceBandCatalog {
    const val GOOGLE_SOURCE = "https://support.google.com/pixelphone/answer/7158570?hl=en"
    const val SAMSUNG_SOURCE = "https://www.samsung.com/tw/support/mobile-devices/product-specifications-of-galaxys25/"
    const val XIAOMI_SOURCE = "https://www.mi.com/tw/product/xiaomi-12t-pro/specs/"

    /**
     * Only one branch also checks hardwareSku, so leaving it null gives an empty list for that
     * model.
     */
    fun bands(
        manufacturer: String,
        model: String,
        hardwareSku: String? = null
    ): List<Int> = when {
        manufacturer.equals("samsung", ignoreCase = true) && model == "SM-S9310" -> listOf(
            1, 2, 3, 4, 5, 7, 8, 12, 13, 18, 19, 20, 25, 26,
            28, 34, 38, 39, 40, 41, 66
        )
        manufacturer.equals("google", ignoreCase = true) && model == "Pixel 9" && hardwareSku == "GUR25" -> listOf(
            1, 2, 3, 4, 5, 7, 8, 12, 13, 14, 17, 18, 19, 20, 21,
            25, 26, 28, 29, 30, 32, 38, 39, 40, 41, 42, 48, 66, 71, 75
        )
        manufacturer.equals("xiaomi", ignoreCase = true) && model == "22081212UG" -> listOf(
            1, 2, 3, 4, 5, 7, 8, 12, 13, 17, 18, 19, 20, 25,
            26, 28, 32, 38, 39, 40, 41, 42, 48, 66
        )
        else -> emptyList()
    }
}
