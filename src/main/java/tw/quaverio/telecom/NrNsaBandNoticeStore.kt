/*
 * Reads and writes one boolean flag in the "app_settings" preferences file. The flag is false
 * until it has been written.
 */
package tw.quaverio.telecom

import android.content.Context

/** Persists the opt-out for the unresolved NSA NR band notice. */
class NrNsaBandNoticeStore(context: Context) {
    /**
     * The application context keeps this store from holding a shorter-lived context.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "app_settings",
            Context.MODE_PRIVATE,
        )

    fun isSuppressed(): Boolean = preferences.getBoolean(SUPPRESS_KEY, false)

    fun setSuppressed(suppressed: Boolean) {
        preferences.edit().putBoolean(SUPPRESS_KEY, suppressed).apply()
    }

    private companion object {
        const val SUPPRESS_KEY = "suppress_unresolved_nsa_nr_band_notice"
    }
}
