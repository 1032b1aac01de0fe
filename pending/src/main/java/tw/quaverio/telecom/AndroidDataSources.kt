package tw.quaverio.telecom

import android.telephony.CellInfo

private const val NEARBY_SCAN_CALLBACK_FALLBACK_MILLIS = 4_000L

private const val CELL_INFO_CALLBACK_FALLBACK_MILLIS = 2_400L

private const val CACHED_LOCATION_QUERY_TIMEOUT_MILLIS = 1_500L

private const val WIFI_HANDOFF_CA_RELEASE_DELAY_MILLIS = 15_000L

private const val REQUIRED_LIVE_IDENTITY_CONFIRMATIONS = 2

private const val NR_PRIMARY_IDENTITY_CACHE_MILLIS = 15_000L

/**
 * Captures the signed number in text like "RSSI=-85", ignoring case and spaces around the equals
 * sign.
 */
private val WCDMA_RSSI_PATTERN = Regex("\\brssi\\s*=\\s*(-?\\d+)", RegexOption.IGNORE_CASE)

/**
 * Outside WCDMA, any CA, NSA or extra serving-cell sign counts, unless CA is treated as released.
 */
internal fun NetworkSnapshot.hasActiveRrcConnectionEvidence(): Boolean =
    when (rat) {
        RadioAccessTechnology.WCDMA -> wcdmaNetworkType?.isRrcConnected() == true
        else ->
            !shouldTreatCaAsReleased &&
                (isLteAdvanced() ||
                    isNrNsa() ||
                    reportedServingComponentCount > 1 ||
                    allLteCells.any { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING })
    }
