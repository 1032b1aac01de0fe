/*
 * Turns a latitude/longitude pair into a Traditional Chinese address label and caches it by the
 * coordinate rounded to five decimals. Reverse geocoding runs only inside a rough Taiwan box, and
 * its result is used only if its country identifies as Taiwan. The label is the administrative
 * areas plus street, number and premises if present; otherwise the areas plus the coordinates;
 * otherwise a fixed prefix plus the coordinates.
 */
package tw.quaverio.telecom

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal object StationEstimatedAddressResolver {
    private val resolvedAddresses = ConcurrentHashMap<String, String>()

    fun resolve(
        context: Context,
        latitude: Double,
        longitude: Double,
    ): String {
        // Fixes that round alike share one entry, e.g. 25.033964, 121.564468 gives
        // "25.03396,121.56447".
        val coordinateKey = String.format(Locale.US, "%.5f,%.5f", latitude, longitude)
        resolvedAddresses[coordinateKey]?.let { return it }

        val coordinates = String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
        val fallback = "行政區無法取得 $coordinates"
        val countryAddress =
            runCatching {
                // Any exception from the geocoder becomes null through runCatching, so the result
                // falls back to a coordinate label.
                if (
                    !isLikelyTaiwanLatitude(latitude) ||
                    !isLikelyTaiwanLongitude(longitude) ||
                    !Geocoder.isPresent()
                ) {
                    return@runCatching null
                }
                // This synchronous overload blocks the calling thread until the lookup returns.
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.TRADITIONAL_CHINESE)
                    .getFromLocation(latitude, longitude, 1)
                    ?.firstOrNull()
            }.getOrNull()?.takeIf(::isLikelyTaiwanAddress)
        val result =
            countryAddress?.detailedDoorplateAddress()
                ?: countryAddress?.administrativeAreaLabel()?.let { "$it $coordinates" }
                ?: fallback
        // If another thread stored this key first, its value is returned, so every caller gets one
        // label per key.
        return resolvedAddresses.putIfAbsent(coordinateKey, result) ?: result
    }

    private fun isLikelyTaiwanLatitude(latitude: Double): Boolean {
        // NaN and infinities fail isFinite before the range check.
        return latitude.isFinite() && latitude in 20.0..27.0
    }

    private fun isLikelyTaiwanLongitude(longitude: Double): Boolean {
        return longitude.isFinite() && longitude in 118.0..123.0
    }

    private fun isLikelyTaiwanAddress(address: Address): Boolean {
        val identity =
            listOfNotNull(address.countryCode, address.countryName)
                .joinToString(" ")
                .lowercase(Locale.US)
        return address.countryCode.equals("TW", ignoreCase = true) ||
            identity.contains("taiwan") ||
            identity.contains("台灣") ||
            identity.contains("臺灣")
    }

    private fun Address.administrativeAreaLabel(): String? =
        administrativeAreaParts()
            .distinct()
            .joinToString("")
            .takeIf { it.isNotEmpty() }

    /**
     * Returns null without a street-level part, so area-only results take the coordinate label
     * instead; distinct drops repeated names.
     */
    private fun Address.detailedDoorplateAddress(): String? {
        val parts =
            listOfNotNull(
                thoroughfare?.trim()?.takeIf(String::isNotEmpty),
                subThoroughfare?.trim()?.takeIf(String::isNotEmpty),
                premises?.trim()?.takeIf(String::isNotEmpty),
            )
        if (parts.isEmpty()) return null
        return (administrativeAreaParts() + parts)
            .distinct()
            .joinToString("")
            .takeIf(String::isNotEmpty)
    }

    private fun Address.administrativeAreaParts(): List<String> =
        listOfNotNull(
            adminArea?.trim()?.takeIf(String::isNotEmpty),
            subAdminArea?.trim()?.takeIf(String::isNotEmpty),
            locality?.trim()?.takeIf(String::isNotEmpty),
            subLocality?.trim()?.takeIf(String::isNotEmpty),
        )
}
