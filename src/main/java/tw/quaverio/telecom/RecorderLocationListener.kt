/*
 * Receives location updates and feeds the shared state of MapLocationRecorder. While recording,
 * any fix that passes the preview check refreshes the network preview, whatever its provider. A
 * GPS fix then either marks GPS degraded or, when usable, stamps the fix time, becomes
 * latestLocation and clears the degraded state. Recovering from fallback also launches an
 * immediate sample on the recorder scope.
 */
package tw.quaverio.telecom

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.launch
import tw.quaverio.telecom.MapLocationRecorder._gpsFallbackActive
import tw.quaverio.telecom.MapLocationRecorder._networkPreviewLocation
import tw.quaverio.telecom.MapLocationRecorder.captureCurrentSample
import tw.quaverio.telecom.MapLocationRecorder.gpsDegradedSinceMillis
import tw.quaverio.telecom.MapLocationRecorder.isUsableMapLocation
import tw.quaverio.telecom.MapLocationRecorder.isUsableNetworkPreviewLocation
import tw.quaverio.telecom.MapLocationRecorder.latestLocation
import tw.quaverio.telecom.MapLocationRecorder.latestUsableGpsFixMillis
import tw.quaverio.telecom.MapLocationRecorder.markGpsDegraded
import tw.quaverio.telecom.MapLocationRecorder.recordingEnabled
import tw.quaverio.telecom.MapLocationRecorder.scope

internal class RecorderLocationListener : LocationListener {
    override fun onLocationChanged(location: Location) {
        if (recordingEnabled && isUsableNetworkPreviewLocation(location)) {
            _networkPreviewLocation.value = NetworkMapPreviewLocation(
                capturedAtMillis = System.currentTimeMillis(),
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = if (location.hasAccuracy()) location.accuracy else null
            )
        }
        // Only GPS fixes drive trajectory state; other providers stop after the preview update.
        if (location.provider != LocationManager.GPS_PROVIDER) return

        if (!isUsableMapLocation(location)) {
            markGpsDegraded()
            return
        }

        // Stamped even while recording is off.
        latestUsableGpsFixMillis = System.currentTimeMillis()
        if (!recordingEnabled) return

        // Read before the reset below, or the recovery check could never see true.
        val wasFallbackActive = _gpsFallbackActive.value
        latestLocation = location
        // Clearing this makes a pending gpsDegradedCheck for the old episode find a mismatch and
        // leave fallback off.
        gpsDegradedSinceMillis = null
        _gpsFallbackActive.value = false

        // Capture a sample right away when GPS recovers from fallback.
        if (wasFallbackActive) scope.launch { captureCurrentSample() }
    }
}
