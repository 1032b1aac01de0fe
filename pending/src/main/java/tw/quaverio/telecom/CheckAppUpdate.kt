package tw.quaverio.telecom

import android.content.Context

/**
 * Passes the application context, so callers may hand in any Context, including an Activity.
 */
private suspend fun checkAppUpdate(context: Context): AppUpdateInfo = AppUpdateRepository.checkNow(context.applicationContext)
