/*
 * Remembers, for each device, what FET TDD timing advance readings have shown, and uses that to
 * decide whether the fixed offset applies. initialize records the chipset and loads the stored
 * flags. observe keeps only FET TDD primary cells, passes each reading to the policy, and writes
 * to preferences only when a flag changes. offsetFor reads the volatile evidence and chipset
 * without taking the lock. The stored flags are tied to a key built from build properties, and a
 * different key wipes them so the device starts fresh.
 */
package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale

object FetTddTimingAdvanceCalibration {
    private const val PREFERENCES =
        "fet_tdd_timing_advance_calibration"
    private const val DEVICE_KEY = "device_key"
    private const val OBSERVED_VALID_TA = "observed_valid_ta"
    private const val OBSERVED_TA_BELOW_TWENTY =
        "observed_ta_below_twenty"
    private const val OBSERVED_STRONG_RSRP =
        "observed_strong_rsrp"

    /**
     * The evidence is replaced as a whole and never mutated, so a reader without the lock always
     * sees three flags from the same update.
     */
    @Volatile
    private var evidence = FetTddTimingAdvanceEvidence()

    /**
     * Null until the first load, so the first initialize or observe call always reads preferences.
     */
    @Volatile
    private var loadedDeviceKey: String? = null

    @Volatile
    private var chipset: Chipset = Chipset.UNKNOWN

    fun initialize(context: Context, detectedChipset: Chipset) {
        synchronized(this) {
            chipset = detectedChipset
            loadForDeviceIfNeeded(context.applicationContext)
        }
    }

    fun observe(context: Context, carrier: Carrier, primary: RawLteCell?) {
        val definition = primary?.let {
            TaiwanBands.find(carrier, it.earfcn)
        }
        // A null definition, meaning the band lookup does not know the EARFCN, also returns here,
        // as does a known band that is not TDD.
        if (primary == null || carrier != Carrier.FET || definition?.isTdd != true) return

        synchronized(this) {
            loadForDeviceIfNeeded(context.applicationContext)

            val updated = FetTddTimingAdvancePolicy.observe(
                evidence = evidence,
                timingAdvance = primary.timingAdvance,
                rsrp = primary.rsrp
            )

            // Data-class equality skips the write when no flag changed, so repeated readings do
            // not touch storage.
            if (updated == evidence) return

            evidence = updated
            context.applicationContext.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
            )
                .edit()
                .putBoolean(OBSERVED_VALID_TA, updated.hasObservedValidTa)
                .putBoolean(
                    OBSERVED_TA_BELOW_TWENTY,
                    updated.hasObservedTaBelowTwenty
                )
                .putBoolean(OBSERVED_STRONG_RSRP, updated.hasObservedStrongRsrp)
                .apply()
        }
    }

    /**
     * For example, FET on TDD with a QUALCOMM chipset and no TA below 20 seen gives 20. Before
     * initialize, the chipset is UNKNOWN and fresh evidence has every flag false, so the result is
     * 0.
     */
    fun offsetFor(carrier: Carrier, isTdd: Boolean): Int {
        return if (
            carrier == Carrier.FET &&
            isTdd &&
            evidence.shouldApplyOffset(chipset)
        ) {
            FetTddTimingAdvancePolicy.OFFSET
        } else {
            0
        }
    }

    private fun loadForDeviceIfNeeded(context: Context) {
        val key = deviceKey()
        if (loadedDeviceKey == key) return

        val preferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Stored flags are trusted only if they were written under the same device key.
        evidence = if (preferences.getString(DEVICE_KEY, null) == key) {
            FetTddTimingAdvanceEvidence(
                hasObservedValidTa =
                    preferences.getBoolean(OBSERVED_VALID_TA, false),
                hasObservedTaBelowTwenty =
                    preferences.getBoolean(OBSERVED_TA_BELOW_TWENTY, false),
                hasObservedStrongRsrp =
                    preferences.getBoolean(OBSERVED_STRONG_RSRP, false)
            )
        } else {
            // Clears flags written under another key and records the current one; apply writes
            // asynchronously.
            preferences.edit()
                .clear()
                .putString(DEVICE_KEY, key)
                .apply()
            FetTddTimingAdvanceEvidence()
        }
        loadedDeviceKey = key
    }

    /**
     * Before S, the SOC fields become empty strings. Lowercasing with Locale.ROOT keeps the
     * comparison independent of the user's locale.
     */
    private fun deviceKey(): String {
        return listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Build.SOC_MANUFACTURER
            } else {
                ""
            },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Build.SOC_MODEL
            } else {
                ""
            }
        ).joinToString(separator = "|").lowercase(Locale.ROOT)
    }
}
