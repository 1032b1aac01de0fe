/*
 * Raises the GPS fallback flag once a degraded GPS episode has lasted a full grace period with no
 * usable fix.
 */
package tw.quaverio.telecom

import kotlinx.coroutines.delay
import tw.quaverio.telecom.MapLocationRecorder._gpsFallbackActive
import tw.quaverio.telecom.MapLocationRecorder.gpsDegradedSinceMillis
import tw.quaverio.telecom.MapLocationRecorder.latestLocation
import tw.quaverio.telecom.MapLocationRecorder.lock
import tw.quaverio.telecom.MapLocationRecorder.recordingEnabled

internal suspend fun gpsDegradedCheck(degradedSince: Long) {
    delay(MapLocationRecorder.GPS_FALLBACK_GRACE_MILLIS)
    synchronized(lock) {
        // A matching degradedSince means no newer degradation or recovery replaced this episode
        // during the wait.
        if (recordingEnabled && gpsDegradedSinceMillis == degradedSince && latestLocation == null) {
            _gpsFallbackActive.value = true
        }
    }
}
