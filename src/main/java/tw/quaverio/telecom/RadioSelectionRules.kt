/*
 * Decides whether the current LTE scan setup already matches a requested band or channel lock.
 * Device checks gate model-specific paths. The Samsung check adds registration, manual-PLMN and
 * single-band tests before delegating to matchesLteBandSelection, which reads an allowed-network
 * bitmask and only EUTRAN scan entries.
 */
package tw.quaverio.telecom

import android.telephony.AccessNetworkConstants

fun requiresBandForLteEarfcn(
    manufacturer: String,
    model: String,
    hardwareSku: String?,
): Boolean =
    manufacturer.equals("google", ignoreCase = true)
        && model == "Pixel 9"
        && hardwareSku == "GUR25"

fun supportsSamsungPrimarySelection(
    manufacturer: String,
    model: String,
    sdk: Int,
): Boolean =
    manufacturer.equals("samsung", ignoreCase = true)
        && model == "SM-S9310"
        && sdk == 37

fun matchesSamsungPrimarySelection(
    allowed: Long,
    entries: List<RadioScanEntry>,
    bands: Set<Int>,
    earfcn: Int,
    mode: Int,
    manualPlmn: String,
    requestedPlmn: String,
    registered: Boolean,
): Boolean {
    if (!registered) return false
    // The requested PLMN must be five or six digits, otherwise the match fails.
    if (!requestedPlmn.matches(Regex("[0-9]{5,6}"))) return false

    return mode == 2
        && manualPlmn == requestedPlmn
        && bands == setOf(EutraBandLookup.bandForDownlinkEarfcn(earfcn))
        && matchesLteBandSelection(
            allowed = allowed and 0x20000L.inv(),
            entries = entries,
            bands = bands,
        )
}

fun matchesLteBandSelection(
    allowed: Long,
    entries: List<RadioScanEntry>,
    bands: Set<Int>,
    earfcn: Int? = null,
): Boolean {
    // LTE must be allowed, and no bit outside 0x41000 may be set.
    val lteAllowed = allowed and 0x1000L != 0L
    // Example: 0x41000 passes, but 0x1001 fails because bit 0x1 lies outside the mask.
    val nonLteAllowed = allowed and 0x41000L.inv() != 0L
    val lteEntries = entries.filter { it.ran == AccessNetworkConstants.AccessNetworkType.EUTRAN }
    if (!lteAllowed || nonLteAllowed || bands.isEmpty()) return false

    // With an EARFCN, exactly one band is required, it must be that EARFCN's band, and every LTE
    // entry must hold only that channel.
    if (earfcn != null) {
        val expectedBand = bands.singleOrNull()
            ?: return false
        if (expectedBand != EutraBandLookup.bandForDownlinkEarfcn(earfcn)) return false
        return lteEntries.isNotEmpty() && lteEntries.all {
            (it.bands.isEmpty() || it.bands == bands)
                && it.channels == setOf(earfcn)
        }
    }

    if (lteEntries.isEmpty()) return false
    // Without an EARFCN, every LTE entry must list bands but no channels, and their union must
    // equal bands.
    if (lteEntries.all { it.bands.isNotEmpty() && it.channels.isEmpty() }) {
        return lteEntries.flatMap { it.bands }.toSet() == bands
    }
    return false
}

/**
 * Order and duplicate entries are ignored because the LTE entries are compared as sets.
 */
fun sameLteScanSelection(
    actual: List<RadioScanEntry>,
    previous: List<RadioScanEntry>,
): Boolean {
    val actualLte = actual.filter { it.ran == AccessNetworkConstants.AccessNetworkType.EUTRAN }.toSet()
    val previousLte = previous.filter { it.ran == AccessNetworkConstants.AccessNetworkType.EUTRAN }.toSet()
    return actualLte == previousLte
}
