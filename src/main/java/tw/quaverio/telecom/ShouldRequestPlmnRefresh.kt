/*
 * Delegates to AppLicenseRepository using the application context, not the caller's.
 */
package tw.quaverio.telecom

import android.content.Context

internal suspend fun shouldRequestPlmnRefresh(context: Context): Boolean = AppLicenseRepository.shouldRequestPlmnRefresh(context.applicationContext)
