/*
 * Checks that MapLocationRecorder combines a GPS fix with the radio snapshot it was handed into
 * one track sample. seedChtLteCells prepares the telephony shadows, and TelephonyReader reads
 * subscription 1 on the main looper. The recorder is then enabled with a 1 s interval and given
 * that snapshot. A fix is simulated and the looper idled until latest holds a sample, which must
 * carry the fix's coordinates and the primary cell's band, EARFCN and RSRP.
 */
package tw.quaverio.telecom

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapRecorderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun gpsFixPlusRadioSnapshotBecomesATrackSample() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        seedChtLteCells(context)
        val snapshot = runWithMainLooper { TelephonyReader(context).read(1) }

        MapLocationRecorder.configure(context, enabled = true, estimateStationPositions = false, requestedSamplingIntervalMillis = 1_000L)
        MapLocationRecorder.updateRadio(snapshot, 1)
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 25.0330
                longitude = 121.5654
                accuracy = 8f
                time = System.currentTimeMillis()
            },
        )
        // the sampler takes the latest usable fix once per sampling interval
        val deadline = System.currentTimeMillis() + 10_000L
        while (MapLocationRecorder.latest.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val sample = checkNotNull(MapLocationRecorder.latest.value)
        // A 1e-9 tolerance: the coordinates must pass through unchanged.
        assertEquals(25.0330, sample.latitude, 1e-9)
        assertEquals(121.5654, sample.longitude, 1e-9)
        assertEquals(1, sample.subscriptionId)
        assertEquals("B03", sample.primaryBand)
        assertEquals(1750, sample.primaryEarfcn)
        assertEquals(-85, sample.primaryRsrp)
        // Turns the recorder off again; it is a process-wide object that later tests also use.
        MapLocationRecorder.configure(context, enabled = false, estimateStationPositions = false, requestedSamplingIntervalMillis = 1_000L)
    }
}
