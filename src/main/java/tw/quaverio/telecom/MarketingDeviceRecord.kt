package tw.quaverio.telecom

/**
 * Pairs a brand with a device name.
 */
internal data class MarketingDeviceRecord(
    val brand: String,
    val name: String
)
