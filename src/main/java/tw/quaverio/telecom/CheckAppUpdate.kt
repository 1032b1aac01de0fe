package tw.quaverio.telecom

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passes the application context, so callers may hand in any Context, including an Activity.
 * The flag fetch blocks, so it runs on the IO dispatcher. Null means no newer version is known.
 */
internal suspend fun checkAppUpdate(context: Context): AppUpdateInfo? =
    withContext(Dispatchers.IO) { AppUpdateRepository.checkNow(context.applicationContext) }
