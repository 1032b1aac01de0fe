/*
 * Looks up a readable address for a stored position estimate from its latitude and longitude,
 * passing the application context.
 */
package tw.quaverio.telecom

import android.content.Context

internal suspend fun estimatedLocationAddress(
    context: Context,
    estimate: StoredStationPositionEstimate,
): String = StationEstimatedAddressResolver.resolve(
    context.applicationContext,
    estimate.latitude,
    estimate.longitude,
)
