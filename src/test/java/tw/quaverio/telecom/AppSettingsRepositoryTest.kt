/*
 * Checks that the settings repository keeps every value inside its range, both when update writes
 * values and when the preferences already hold out-of-range values. The first test writes through
 * update, reads the same repository's settings flow, then compares it with a second repository
 * over the same context. The second test writes raw entries into the "app_settings" preferences
 * and reads them through a fresh repository.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun updateClampsAndTheStoredValuesReadBackUnchanged() {
        val repository = AppSettingsRepository(context)
        // Each value lies past one end of its range, and the asserts show clamping to the nearer
        // bound on both sides: 10 refresh seconds come back as 3, 100 download minutes as 60, 0
        // upload minutes as 5, while the eNB 5_000_000 is dropped to null rather than clamped.
        repository.update {
            it.copy(
                dataRefreshIntervalSeconds = 10,
                customNearbyTimingAdvance = 9,
                customNearbyLowFrequencyRsrp = -20,
                weakSignalRsrpThreshold = -200,
                mapTransparencyPercent = 57,
                distantStationTaThreshold = 22,
                rrcDurationMinutes = 1,
                specifiedStationEnb = 5_000_000L,
                continuousDownloadSpeedTestDurationMinutes = 100,
                continuousUploadSpeedTestDurationMinutes = 0,
                keepScreenOn = true,
            )
        }
        val written = repository.settings.value
        assertEquals(3, written.dataRefreshIntervalSeconds)
        assertEquals(4, written.customNearbyTimingAdvance)
        assertEquals(-50, written.customNearbyLowFrequencyRsrp)
        assertEquals(-130, written.weakSignalRsrpThreshold)
        assertEquals(55, written.mapTransparencyPercent)
        assertEquals(24, written.distantStationTaThreshold)
        assertEquals(5, written.rrcDurationMinutes)
        assertNull(written.specifiedStationEnb)
        assertEquals(60, written.continuousDownloadSpeedTestDurationMinutes)
        assertEquals(5, written.continuousUploadSpeedTestDurationMinutes)
        assertEquals(true, written.keepScreenOn)

        // A second repository has only the stored preferences to read, so equality shows the
        // clamped values were persisted, not just held in memory.
        assertEquals(written, AppSettingsRepository(context).settings.value)
    }

    @Test
    fun readClampsValuesStoredOutOfRange() {
        // commit writes synchronously, so the entries are in place before the repository below
        // reads them at construction.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("data_refresh_interval_seconds", 1)
            .putInt("custom_nearby_high_frequency_rsrp", -10)
            .putInt("weak_signal_rsrp_threshold", 0)
            .putInt("map_transparency_percent", 5)
            .putInt("distant_station_ta_threshold", 99)
            .putInt("rrc_duration_minutes", 500)
            .putString("specified_station_enb", "abc")
            .putString("custom_rrc_ping_address", "dns.example")
            .putString("continuous_download_speed_test_rate_limit", "no-such-limit")
            .commit()
        // Reading applies the same bounds: 1 becomes 3, 99 becomes 64 and 500 becomes 120. The eNB
        // "abc" does not parse and reads as null, the unknown rate limit name falls back to
        // UNLIMITED, and the stored ping address is replaced by the default.
        val read = AppSettingsRepository(context).settings.value
        assertEquals(3, read.dataRefreshIntervalSeconds)
        assertEquals(-60, read.customNearbyHighFrequencyRsrp)
        assertEquals(-110, read.weakSignalRsrpThreshold)
        assertEquals(20, read.mapTransparencyPercent)
        assertEquals(64, read.distantStationTaThreshold)
        assertEquals(120, read.rrcDurationMinutes)
        assertNull(read.specifiedStationEnb)
        assertEquals("8.8.8.8", read.customRrcPingAddress)
        assertEquals(SpeedTestRateLimit.UNLIMITED, read.continuousDownloadSpeedTestRateLimit)
    }
}
