/*
 * Checks StationPositionEstimator and the code around it against synthetic drive data whose true
 * site is known. driveAround places samples on rings around the site, with timing advances and
 * PCIs that fit that geometry. The tests estimate directly, check stored coordinates against TA
 * history, run a re-solve into the station database, and build a replay timeline with checkpoints.
 * Each measures the result's distance to the site.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationEstimationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val siteLat = 25.0330
    private val siteLon = 121.5654

    /** Drive-by samples on TA rings around the site; PCI follows the sector the point lies in. */
    private fun driveAround(plmn: String = "46692", enb: Long = 100_001L, startMillis: Long = 1_000_000L) =
        listOf(170.0 to 2, 200.0 to 2, 250.0 to 3, 330.0 to 4).flatMapIndexed { ring, (meters, ta) ->
            (0 until 8).map { step ->
                val bearing = Math.toRadians(step * 45.0 + ring * 11.0)
                // Metres to degrees: about 110 540 m per degree of latitude, and 111 320 m times
                // cos(latitude) per degree of longitude.
                val lat = siteLat + meters * cos(bearing) / 110_540.0
                val lon = siteLon + meters * sin(bearing) / (111_320.0 * cos(Math.toRadians(siteLat)))
                // Running index over all 32 samples, used to space capture times 10 s apart.
                val index = ring * 8 + step
                StationEstimationObservation(
                    capturedAtMillis = startMillis + index * 10_000L,
                    gpsCapturedAtMillis = startMillis + index * 10_000L,
                    subscriptionId = 1,
                    plmn = plmn,
                    tac = 12_345,
                    enb = enb,
                    cell = step * 3 / 8,
                    pci = 30 + step * 3 / 8,
                    earfcn = 1275,
                    timingAdvance = ta,
                    latitude = lat,
                    longitude = lon,
                    accuracyMeters = 5f,
                    bearingDegrees = null,
                    speedKmh = 25f,
                    auxiliaryRsrp = -70 - (meters / 10).toInt(),
                    auxiliaryRsrpEarfcn = 1275,
                )
            }
        }

    private fun distanceToSite(estimate: StationPositionEstimate) =
        NeighborSignalEvidence.distanceMeters(estimate.latitude!!, estimate.longitude!!, siteLat, siteLon)

    @Test
    fun estimateLandsWithinItsUncertaintyOfTheSite() {
        val estimate = StationPositionEstimator.estimate(driveAround()).single { it.hasPosition }
        assertEquals(StationEstimateKey("46692", 100_001L, 1), estimate.key)
        // The estimate's own uncertainty is the tolerance: the true site must lie inside it.
        assertTrue(distanceToSite(estimate) <= estimate.uncertaintyMeters!!)
        // Integer division step × 3 / 8 splits the eight bearings into three sectors, steps 0–2,
        // 3–5 and 6–7, giving PCIs 30, 31 and 32, all of which must be found.
        assertTrue(estimate.sectors.map { it.pci }.containsAll(listOf(30, 31, 32)))
    }

    @Test
    fun taHistoryAcceptsASupportedCoordinateAndRejectsAFarOne() {
        val history = driveAround()
        val pcis = setOf(30, 31, 32)
        assertTrue(
            StationPositionEstimator.isStoredCoordinateSupportedByTaHistory(siteLat, siteLon, "46692", 100_001L, pcis, history),
        )
        assertFalse(
            StationPositionEstimator.isStoredCoordinateSupportedByTaHistory(siteLat + 0.02, siteLon, "46692", 100_001L, pcis, history),
        )
    }

    @Test
    fun reSolveStoresTheEstimateInTheStationDatabase() {
        val repository = StationDatabaseStore.repository(context)
        val csv = "plmn,tac,enb,connection_count,first_connected_at_millis,last_connected_at_millis,cell,pci,bands\n" +
            "46692,12345,100001,1,1000000,1400000,0,30,B3[1275]\n"
        assertEquals(1, repository.importCsv(csv))
        // The station row must exist before the re-solve runs; the TA history it needs is appended
        // separately.
        driveAround().forEach { StationTaHistoryStore.append(context, it) }

        MapLocationRecorder.requestStationReSolve(context, MapLocationRecorder.StationSolveKey("46692", 100_001L), 2_000_000L)

        // The re-solve finishes asynchronously, so storage is polled every 100 ms for up to 30 s
        // until an estimate appears.
        val deadline = System.currentTimeMillis() + 30_000L
        var stored = emptyList<StoredStationPositionEstimate>()
        while (stored.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            stored = repository.stations.value.single { it.enb == 100_001L }.positionEstimates
        }
        val estimate = stored.single()
        val distance = NeighborSignalEvidence.distanceMeters(estimate.latitude, estimate.longitude, siteLat, siteLon)
        assertTrue(distance <= estimate.uncertaintyMeters)
    }

    @Test
    fun replayTimelineYieldsEstimatesAtItsCheckpoints() {
        val recorded = driveAround()
        val progress = mutableListOf<Float>()
        val timeline = ReplayStationTimelineBuilder.build(emptyList(), emptyList(), recorded) { progress += it }

        // Progress is reported exactly once, as 1f.
        assertEquals(listOf(1f), progress)
        assertTrue(timeline.estimatesAt(recorded.first().capturedAtMillis - 1).isEmpty())
        // Checkpoint after 16 samples (two TA rings) and the last one both place the site.
        val early = timeline.estimatesAt(recorded[15].capturedAtMillis).single { it.hasPosition }
        // recorded[15] is the 16th sample, the end of the first two rings. The early estimate's
        // latest observation must be exactly that sample.
        assertEquals(16, early.latestObservation.let { recorded.indexOf(it) + 1 })
        // A null time yields the final state, after all 32 samples.
        val final = timeline.estimatesAt(null).single { it.hasPosition }
        assertEquals(recorded.last(), final.latestObservation)
        assertTrue(distanceToSite(final) <= final.uncertaintyMeters!!)
    }
}
