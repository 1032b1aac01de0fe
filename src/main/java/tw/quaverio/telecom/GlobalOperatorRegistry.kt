/*
 * Turns a PLMN code, an optional reported operator name and an optional built-in carrier into one
 * GlobalOperatorIdentity for display. Every field is filled by a fixed order of fallbacks:
 * built-in carrier, bundled JSON registry, bundled logo, the reported name, and finally values
 * derived from the code itself. The registry asset is parsed at most once per successful or failed
 * load. The parsed map is then shared by all threads through a volatile field.
 */
package tw.quaverio.telecom

import android.content.Context
import android.graphics.Color
import org.json.JSONObject

object GlobalOperatorRegistry {
    private const val ASSET_NAME = "operator_registry.json"
    private val validPlmn = Regex("""\d{5,6}""")
    private data class RegistryEntry(val name: String, val iso: String?, val country: String?)

    @Volatile
    private var entries: Map<String, RegistryEntry>? = null

    fun resolve(
        context: Context,
        plmn: String?,
        reportedOperatorName: String?,
        carrier: Carrier = Carrier.UNKNOWN
    ): GlobalOperatorIdentity {
        // Trimming happens before matching. "46692 " is kept as "46692", but "4669" becomes null.
        // A null code skips the registry, logo and derived-accent lookups.
        val normalizedPlmn = plmn?.trim()?.takeIf { validPlmn.matches(it) }
        val registryEntry = normalizedPlmn?.let { load(context)[it] }
        val bundledLogo = normalizedPlmn?.let { BundledOperatorLogos.byPlmn[it] }
        val reportedName = reportedOperatorName?.trim()?.takeIf { it.isNotEmpty() }
        val builtInCarrier = carrier.takeIf { it != Carrier.UNKNOWN }
        // The name order is carrier, registry, reported name, "PLMN <code>", then a fixed label.
        // So a registry name always beats what the device reports.
        val displayName = builtInCarrier?.displayName
            ?: registryEntry?.name
            ?: reportedName
            ?: normalizedPlmn?.let { "PLMN $it" }
            ?: "未識別電信業者"

        return GlobalOperatorIdentity(
            plmn = normalizedPlmn,
            displayName = displayName,
            countryIso = registryEntry?.iso,
            countryName = registryEntry?.country,
            accent = builtInCarrier?.accent ?: bundledLogo?.accent
                ?: normalizedPlmn?.let(::accentFor)
                ?: Carrier.UNKNOWN.accent,
            logoRes = bundledLogo?.resId,
            hasBundledBrandLogo = builtInCarrier != null || bundledLogo != null
        )
    }

    private fun load(context: Context): Map<String, RegistryEntry> {
        // Double-checked locking lets readers skip the lock once the map is set. Any parse failure
        // caches an empty map, so the asset is not read again.
        entries?.let { return it }
        synchronized(this) {
            entries?.let { return it }
            return runCatching { parseEntries(context) }
                .getOrDefault(emptyMap())
                .also { entries = it }
        }
    }

    private fun parseEntries(context: Context): Map<String, RegistryEntry> {
        val root = context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8)
            .use { JSONObject(it.readText()) }
        val rows = root.getJSONArray("operators")
        val result = HashMap<String, RegistryEntry>()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val plmn = row.optString("p")
            // Rows with a bad code or a blank name are skipped. A repeated code overwrites the
            // earlier row.
            if (!validPlmn.matches(plmn)) continue
            val name = row.optString("n").trim().takeIf { it.isNotEmpty() } ?: continue
            result[plmn] = RegistryEntry(
                name = name,
                iso = row.optString("i").trim().takeIf { it.isNotEmpty() },
                country = row.optString("c").trim().takeIf { it.isNotEmpty() }
            )
        }
        return result
    }

    private fun accentFor(seed: String): Long {
        // Masking keeps 31 non-negative bits before the modulo. A hash of -1 becomes 2147483647,
        // which gives hue 127.
        val hue = ((seed.hashCode().toLong() and 0x7fffffff) % 360).toFloat()
        // The mask turns the signed ARGB int into its unsigned value, so opaque colours stay
        // positive.
        return Color.HSVToColor(255, floatArrayOf(hue, 0.62f, 0.96f))
            .toLong() and 0xffffffffL
    }
}
