/*
 * Helpers for nearby and distant station alerts. One tests whether the primary cell's signal
 * quality or a missing GPS fix exempts a snapshot. Two turn the alert-threshold setting into a
 * timing-advance limit and a per-band RSRP limit. One converts timing advance to kilometres, and
 * one rewrites alert text for Chinese speech. The threshold functions return null where no limit
 * applies, either for an unlisted band or for a custom value that is disabled.
 */
package tw.quaverio.telecom

import android.text.Spannable
import android.text.SpannableString
import android.text.style.LocaleSpan
import java.util.Locale

internal fun NetworkSnapshot.isDistantStationExempt(
    considerGpsSignal: Boolean,
    hasUsableGpsSignal: Boolean = MapLocationRecorder.hasUsableGpsSignal()
): Boolean {
    // Only the first cell with the primary role is checked, and SNR or RSRQ strings that do not
    // parse as integers count as absent. For example, SNR 12 exempts, and so does RSRQ -10 with
    // SNR 5.
    val primary = cells.firstOrNull { it.role == CellRole.PRIMARY }
    val primarySnr = primary?.snrDisplay?.toIntOrNull()
    val primaryRsrq = primary?.rsrqDisplay?.toIntOrNull()
    return (considerGpsSignal && !hasUsableGpsSignal) ||
        (primarySnr != null && primarySnr >= 10) ||
        (primaryRsrq != null && primaryRsrq >= -12)
}

internal fun AppSettings.nearbyMaximumTimingAdvance(): Int? =
    when (nearbyStationAlertThreshold) {
        NearbyStationAlertThreshold.VERY_NEARBY -> 1
        NearbyStationAlertThreshold.NEARBY -> 2
        NearbyStationAlertThreshold.CUSTOM -> {
            customNearbyTimingAdvance.takeIf { customNearbyTimingAdvanceEnabled }
        }
    }

internal fun AppSettings.nearbySignalThresholdFor(lteBand: String?): Int? =
    when (nearbyStationAlertThreshold) {
        NearbyStationAlertThreshold.NEARBY -> when (lteBand) {
            "B01", "B03" -> -72
            "B07" -> -77
            "B08" -> -65
            "B28" -> -65
            "B38" -> -77
            "B41" -> -77
            else -> null
        }
        NearbyStationAlertThreshold.VERY_NEARBY -> when (lteBand) {
            "B01" -> -65
            "B03" -> -65
            "B07" -> -70
            "B08" -> -60
            "B28" -> -60
            "B38" -> -70
            "B41" -> -70
            else -> null
        }
        NearbyStationAlertThreshold.CUSTOM -> when (lteBand) {
            "B01", "B03" -> customNearbyMidFrequencyRsrp.takeIf { customNearbyMidFrequencyEnabled }
            "B08", "B28" -> customNearbyLowFrequencyRsrp.takeIf { customNearbyLowFrequencyEnabled }
            "B07", "B38", "B41" -> customNearbyHighFrequencyRsrp.takeIf { customNearbyHighFrequencyEnabled }
            else -> null
        }
    }

/**
 * Each timing-advance step counts as 78 m, computed as an integer product first, so ta = 3 gives
 * 234 / 1000.0 and formats as "0.2". Locale.US keeps a decimal point.
 */
internal fun formatTaDistanceKilometers(ta: Int): String =
    String.format(Locale.US, "%.1f", ta * 78 / 1000.0)

private val STATION_ID_SPEECH_PATTERN = Regex("(?i)[eg]NB\\s*([0-9*]+)")
private val BAND_SPEECH_PATTERN = Regex("(?i)\\bBand(?=\\d|\\b)")

internal fun String.toStationAlertSpeechText(): CharSequence {
    // The digits after eNB or gNB are read one by one in Chinese, so "eNB 123" becomes 一二三, and
    // runs of whitespace collapse to one space. Each "Band" word then gets a US-English LocaleSpan
    // so the engine says it in English.
    val chineseStationIds = STATION_ID_SPEECH_PATTERN.replace(this) { match ->
        val id = match.groupValues[1]
        when {
            id.all { it.isDigit() } -> id.toSpokenChineseDigits()
            // Every digit is masked with '*'
            id.all { it == '*' } -> "已遮蔽的站台號碼"
            else -> "部分遮蔽的站台號碼${id.filter { it.isDigit() }.toSpokenChineseDigits()}"
        }
    }.replace(Regex("\\s{2,}"), " ").trim()
    val spokenText = SpannableString(chineseStationIds)
    BAND_SPEECH_PATTERN.findAll(chineseStationIds).forEach { match ->
        spokenText.setSpan(
            LocaleSpan(Locale.US),
            match.range.first,
            match.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spokenText
}

private fun CharSequence.toSpokenChineseDigits(): String =
    buildString(length) {
        for (character in this@toSpokenChineseDigits) {
            append(
                when (character) {
                    '0' -> '零'
                    '1' -> '一'
                    '2' -> '二'
                    '3' -> '三'
                    '4' -> '四'
                    '5' -> '五'
                    '6' -> '六'
                    '7' -> '七'
                    '8' -> '八'
                    '9' -> '九'
                    else -> character
                }
            )
        }
    }
