/*
 * Same repository query, passing only the application context onward.
 */
package tw.quaverio.telecom

import android.content.Context

internal suspend fun shouldRequestPlmnRefreshSecond(context: Context): Boolean = AppLicenseRepository.shouldRequestPlmnRefresh(context.applicationContext)
