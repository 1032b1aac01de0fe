package tw.quaverio.telecom

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LicenseAuthorizer {
    private val context: Context
    private val appSerial: String

    constructor(context: Context, appSerial: String) {
        this.context = context
        this.appSerial = appSerial
    }

    /**
     * Any exception from the repository comes back as a failed Result instead of being thrown.
     * The request blocks, so it runs on the IO dispatcher whatever the caller's thread.
     */
    suspend fun authorize(): Result<LicenseSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // The application context is passed, not the one given, which may be an Activity.
            AppLicenseRepository.authorize(context.applicationContext, appSerial)
        }
    }
}
