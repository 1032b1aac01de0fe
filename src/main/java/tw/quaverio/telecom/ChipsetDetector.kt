/*
 * Guesses the device's chipset vendor from build fields, the SoC fields on Android 12 and later,
 * and the start of /proc/cpuinfo. The result is cached for the life of the process. detect()
 * returns the volatile cache when it is set and otherwise computes under a lock. detectUncached()
 * joins the evidence in lowercase and tests vendor keywords in a fixed order, so the first match
 * wins.
 */
package tw.quaverio.telecom

import android.os.Build
import java.io.File
import java.util.Locale

internal object ChipsetDetector {

    @Volatile
    private var cachedResult: ChipsetResult? = null

    fun detect(): ChipsetResult {
        cachedResult?.let { return it }

        return synchronized(this) {
            // The cache is checked again inside the lock, so callers that race here still run
            // detection only once.
            cachedResult ?: detectUncached().also { cachedResult = it }
        }
    }

    private fun detectUncached(): ChipsetResult {
        val socEvidence = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            "${android.os.Build.SOC_MANUFACTURER} ${android.os.Build.SOC_MODEL}"
        } else {
            ""
        }
        val cpuInfo = runCatching {
            // If the read fails, the cpuinfo evidence is an empty string, and only its first 8,000
            // characters are kept.
            File("/proc/cpuinfo").readText().take(8_000)
        }.getOrDefault("")
        val evidence = listOf(
            Build.HARDWARE,
            Build.BOARD,
            Build.DEVICE,
            Build.MANUFACTURER,
            Build.MODEL,
            socEvidence,
            cpuInfo,
        )
            .joinToString(" ")
            .lowercase(Locale.ROOT)

        // The model check runs before any keyword test, so a matching Pixel returns Exynos even
        // when the evidence mentions Qualcomm.
        if (isPixelTensorGeneration(Build.MODEL)) {
            return ChipsetResult(Chipset.EXYNOS, "Samsung / Exynos")
        }
        // These are plain substring tests, and Qualcomm is checked first, so evidence containing
        // both "sdm" and "mt6" yields Qualcomm.
        if (listOf("qualcomm", "qcom", "snapdragon", "sm8", "sm7", "sm6", "sdm").any { it in evidence }) {
            return ChipsetResult(Chipset.QUALCOMM, "Qualcomm / Snapdragon")
        }
        if ("exynos" in evidence || "s5e" in evidence) {
            return ChipsetResult(Chipset.EXYNOS, "Samsung Exynos")
        }
        if (listOf("mediatek", "mtk", "dimensity", "mt6", "mt8").any { it in evidence }) {
            return ChipsetResult(Chipset.MEDIATEK, "MediaTek")
        }

        return ChipsetResult(Chipset.UNKNOWN, "無法由公開系統資訊辨識")
    }

    private fun isPixelTensorGeneration(model: String): Boolean {
        // "Pixel 8a" and "Pixel 8 Pro" match, because the digit is followed by "a", a space or the
        // end; "Pixel 6" and "Pixel 70" do not.
        val generationPattern = Regex("""\bpixel\s+(?:7|8|9|10)a?(?=\s|$)""", RegexOption.IGNORE_CASE)
        return generationPattern.containsMatchIn(model)
    }
}
