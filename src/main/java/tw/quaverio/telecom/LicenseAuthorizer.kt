package tw.quaverio.telecom

import android.content.Context

class LicenseAuthorizer {
    private val context: Context
    private val appSerial: String

    constructor(context: Context, appSerial: String) {
        this.context = context
        this.appSerial = appSerial
    }

    /**
     * Any exception from the repository comes back as a failed Result instead of being thrown.
     */
    suspend fun authorize(): Result<LicenseSnapshot> {
        return runCatching {
            // The application context is passed, not the one given, which may be an Activity.
            AppLicenseRepository.authorize(context.applicationContext, appSerial)
        }
    }
}
