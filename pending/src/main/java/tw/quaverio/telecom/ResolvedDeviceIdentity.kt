package tw.quaverio.telecom

internal data class ResolvedDeviceIdentity(
    val rawModel: String,
    val brandName: String?,
    val displayModel: String,
    val deviceBrand: DeviceBrand?,
    val marketingModelResolved: Boolean
)
