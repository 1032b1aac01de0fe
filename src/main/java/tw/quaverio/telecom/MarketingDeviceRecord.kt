package tw.quaverio.telecom

/**
 * Pairs a brand with a device name; private, so only this file can use it.
 */
internal data class MarketingDeviceRecord(
    val brand: String,
    val name: String
)
