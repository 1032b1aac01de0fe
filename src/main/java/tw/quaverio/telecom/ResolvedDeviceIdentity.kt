package tw.quaverio.telecom

import android.os.Build
import java.util.Locale

internal data class ResolvedDeviceIdentity(
    val rawModel: String,
    val brandName: String?,
    val displayModel: String,
    val deviceBrand: DeviceBrand?,
    val marketingModelResolved: Boolean
)

/**
 * The phone brands the app has a logo for (R.drawable.logo_*), each with the lower-case spellings
 * that Build.BRAND or Build.MANUFACTURER report for it.
 */
internal val DeviceBrands = listOf(
    DeviceBrand("ASUS", R.drawable.logo_asus, setOf("asus")),
    DeviceBrand("Black Shark", R.drawable.logo_blackshark, setOf("blackshark", "black shark")),
    DeviceBrand("Google", R.drawable.logo_google, setOf("google")),
    DeviceBrand("HONOR", R.drawable.logo_honor, setOf("honor")),
    DeviceBrand("HTC", R.drawable.logo_htc, setOf("htc")),
    DeviceBrand("HUAWEI", R.drawable.logo_huawei, setOf("huawei")),
    DeviceBrand("LG", R.drawable.logo_lg, setOf("lge", "lg")),
    DeviceBrand("motorola", R.drawable.logo_motorola, setOf("motorola")),
    DeviceBrand("Nokia", R.drawable.logo_nokia, setOf("nokia", "hmd global")),
    DeviceBrand("Nothing", R.drawable.logo_nothing, setOf("nothing")),
    DeviceBrand("OPPO", R.drawable.logo_oppo, setOf("oppo")),
    DeviceBrand("POCO", R.drawable.logo_poco, setOf("poco")),
    DeviceBrand("realme", R.drawable.logo_realme, setOf("realme")),
    DeviceBrand("Samsung", R.drawable.logo_samsung, setOf("samsung")),
    DeviceBrand("SHARP", R.drawable.logo_sharp, setOf("sharp")),
    DeviceBrand("Sony", R.drawable.logo_sony, setOf("sony")),
    DeviceBrand("TCL", R.drawable.logo_tcl, setOf("tcl")),
    DeviceBrand("vivo", R.drawable.logo_vivo, setOf("vivo")),
    DeviceBrand("Xiaomi", R.drawable.logo_xiaomi, setOf("xiaomi", "redmi")),
)

/**
 * Names this phone from Build: the brand whose alias matches Build.BRAND, else Build.MANUFACTURER
 * (so a POCO phone made by Xiaomi shows POCO). No marketing-name data is loaded, so the model
 * shown is Build.MODEL and marketingModelResolved is false.
 */
internal fun resolveDeviceIdentity(
    manufacturer: String = Build.MANUFACTURER.orEmpty(),
    brand: String = Build.BRAND.orEmpty(),
    model: String = Build.MODEL.orEmpty(),
): ResolvedDeviceIdentity {
    fun match(name: String) = name.trim().lowercase(Locale.ROOT).let { key ->
        DeviceBrands.firstOrNull { key in it.aliases }
    }
    val deviceBrand = match(brand) ?: match(manufacturer)
    return ResolvedDeviceIdentity(
        rawModel = model,
        brandName = deviceBrand?.label ?: manufacturer.trim().takeIf { it.isNotEmpty() },
        displayModel = model.trim().ifEmpty { "Unknown" },
        deviceBrand = deviceBrand,
        marketingModelResolved = false,
    )
}
