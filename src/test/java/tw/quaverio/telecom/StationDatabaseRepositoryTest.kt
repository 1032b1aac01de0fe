/*
 * Exercises StationDatabaseRepository: recording serving snapshots, storing position estimates and
 * manual NR selections, keeping them across instances, CSV export and import, and clearing or
 * deleting stations. populated builds one station through the recording path and asserts its
 * shape. The tests then compare the stations flow before and after a reload, a clear followed by
 * an import, or a targeted removal.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationDatabaseRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The current 14-column CSV header; the import tests build both older and current rows from
     * it.
     */
    private val header = "plmn,tac,enb,connection_count,first_connected_at_millis,last_connected_at_millis," +
        "cell,pci,bands,has_endc,manual_nr_selections,rat,station_position_estimates,station_connection_history"

    private fun servingSnapshot() = DatabaseSnapshot(
        NetworkSnapshot(
            carrier = Carrier.CHT, plmn = "46692", operatorName = "中華電信", isInService = true,
            rat = RadioAccessTechnology.LTE,
            cells = listOf(
                DisplayCell(
                    RawLteCell(
                        earfcn = 1275, pci = 45, eci = 123_456L * 256 + 11, tac = 12345, bandwidthKhz = 20_000,
                        rsrp = -90, rsrq = -10, snrTenthDb = 100, timingAdvance = 5, isRegistered = true,
                        connectionStatus = 1
                    ),
                    CellRole.PRIMARY,
                    BandDefinition("B3", "B3", setOf(1275))
                )
            ),
            allLteCells = emptyList(), allNrCells = emptyList(), isLteAdvanced = false, isNrNsa = false,
            hasNrUpperLayerIndicator = false, isDcNrRestricted = false, has5gIndicatorContext = false,
            serviceCellBandwidthsKhz = emptyList(), nrComponentBandwidthsKhz = emptyList(), debugReport = ""
        ),
        subscriptionId = 1
    )

    private fun observation(at: Long) = StationEstimationObservation(
        capturedAtMillis = at, gpsCapturedAtMillis = at, subscriptionId = 1, plmn = "46692", tac = 12345,
        enb = 123_456L, cell = 1, pci = 45, earfcn = 1275, timingAdvance = 5, latitude = 25.03,
        longitude = 121.56, accuracyMeters = null, bearingDegrees = null, speedKmh = null
    )

    /** Records two sightings of one serving pair, an estimate and a manual NR selection. */
    private fun populated(): Pair<StationDatabaseRepository, TaiwanNrProfile> {
        val repository = StationDatabaseRepository(context)
        repository.recordAll(listOf(servingSnapshot()))
        // One recordAll of a sighting adds no station; the same serving pair has to be recorded a
        // second time before it appears.
        assertTrue("the first sighting is not recorded", repository.stations.value.isEmpty())
        repository.recordAll(listOf(servingSnapshot()))
        repository.recordStationPositionEstimates(
            listOf(
                StationPositionEstimate(
                    key = StationEstimateKey("46692", 123_456L, 1),
                    observations = listOf(observation(1_700_000_000_000L), observation(1_700_000_060_000L)),
                    latitude = 25.03, longitude = 121.56, uncertaintyMeters = 120f, highlightedPci = 45,
                    highlightedSectorCenterDegrees = 120f,
                    sectors = listOf(StationSector(45, 120f), StationSector(46, 240f)), confidenceWeight = 0.8f
                )
            )
        )
        // The first manual profile for CHT is saved under a key holding the same eNB, PCI and
        // EARFCN as the recorded cell, and is later expected back unchanged.
        val profile = TaiwanNrBands.manualPrimaryProfiles(Carrier.CHT).first()
        repository.saveManualNrSelection(ManualNrSelectionKey(Carrier.CHT, 123_456L, 45, 1275), profile)
        // single fails if more than one station was made. One estimate and one connection-history
        // entry are expected after the two sightings.
        val station = repository.stations.value.single()
        assertEquals(1, station.positionEstimates.size)
        assertEquals(1, station.connectionHistory.size)
        return repository to profile
    }

    @Test
    fun recordedStationsSurviveARestart() {
        val (repository, profile) = populated()
        // The new instance reads storage only after initialize(). Equality then covers the whole
        // station list, estimates and history included.
        val reloaded = StationDatabaseRepository(context).apply { initialize() }
        assertEquals(repository.stations.value, reloaded.stations.value)
        assertEquals(profile, reloaded.loadManualNrSelection(ManualNrSelectionKey(Carrier.CHT, 123_456L, 45, 1275)))
    }

    @Test
    fun exportImportRoundTripKeepsEverything() {
        val (repository, profile) = populated()
        val before = repository.stations.value
        val csv = repository.exportCsv()
        // null clears every station whatever its last connection time, as the empty list checked
        // next shows.
        repository.clearNotReconnectedSince(null)
        assertTrue(repository.stations.value.isEmpty())

        // importCsv returns the number of rows taken in. The manual NR selection must also come
        // back, so the exported CSV carries it.
        assertTrue(repository.importCsv(csv) > 0)
        assertEquals(before, repository.stations.value)
        assertEquals(profile, repository.loadManualNrSelection(ManualNrSelectionKey(Carrier.CHT, 123_456L, 45, 1275)))
    }

    @Test
    fun olderHeaderImportsAndABadRowRejectsTheFile() {
        val repository = StationDatabaseRepository(context)
        // Keeps the first nine header columns, ending at bands. The dropped rat column must fall
        // back to LTE.
        val ancient = header.split(',').take(9).joinToString(",")
        assertEquals(1, repository.importCsv("$ancient\n46692,12345,123456,3,1700000000000,1700000600000,1,45,B3[1275]\n"))
        assertEquals(RadioAccessTechnology.LTE, repository.stations.value.single().rat)

        // PCI 999 is outside the LTE range 0–503. The whole file is refused: the import returns 0
        // and the earlier station stays the only one.
        val badPci = "$header\n46692,12345,123457,1,1700000000000,1700000600000,1,999,B3[1275],false,,LTE,,\n"
        assertEquals(0, repository.importCsv(badPci))
        assertEquals(1, repository.stations.value.size)
    }

    @Test
    fun clearsByPeriodAndDeletesOneStation() {
        val repository = StationDatabaseRepository(context)
        val now = System.currentTimeMillis()
        // 40 days ago is older than the 30-day cutoff passed below, so only eNB 123 456 is cleared
        // and 123 457, connected now, remains.
        val old = now - 40L * 24 * 60 * 60 * 1000
        repository.importCsv(
            "$header\n46692,12345,123456,3,$old,$old,1,45,B3[1275],false,,LTE,,\n" +
                "46692,12345,123457,1,$now,$now,1,46,B3[1275],false,,LTE,,\n"
        )
        assertEquals(1, repository.clearNotReconnectedSince(now - 30L * 24 * 60 * 60 * 1000))
        assertEquals(123_457L, repository.stations.value.single().enb)

        repository.deleteStation(RadioAccessTechnology.LTE, "46692", 12345, 123_457L)
        assertTrue(repository.stations.value.isEmpty())
        // A fresh instance also sees no stations, so the deletion reached storage and not only the
        // in-memory flow.
        assertTrue(StationDatabaseRepository(context).stations.value.isEmpty())
    }
}
