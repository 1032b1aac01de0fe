/*
 * Drives MainViewModel end to end under Robolectric, creating it through ViewModelProvider and
 * clearing it after each test. Each test feeds it from shadows or app-wide stores: telephony and
 * subscription shadows for live cells, ReplayHistoryStore for replay, StationDatabaseStore and the
 * shadow content resolver for CSV export and import, NetworkEventStore for the event log, and a
 * loopback ServerSocket for the RRC ping. Results arrive through background threads and the paused
 * main looper, so the checks wait in await(), which idles the looper between polls until a
 * condition holds.
 */
package tw.quaverio.telecom

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Owns the view model; store.clear() in clear() clears it, so its work from one test does not
     * run into the next.
     */
    private val store = ViewModelStore()

    /** Created the way `by viewModels()` creates it in MainActivity. */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MainViewModel::class.java]
    }

    @After
    fun clear() = store.clear()

    /** Runs the main looper (callbacks, Main dispatcher) until [done] holds or 15 s pass. */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Fails with the name of the awaited step once 15 s have passed, instead of hanging
            // the run.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Robolectric's main looper runs posted callbacks and Main-dispatcher work only when
            // idled here; the sleep gives background threads time between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * One LTE CellInfo with a fixed identity and fixed quality values; only PCI, EARFCN, RSRP and
     * whether it is the registered primary serving cell vary.
     */
    private fun lteCell(pci: Int, earfcn: Int, rsrp: Int, serving: Boolean): CellInfo = CellInfoLteBuilder.newBuilder()
        .setRegistered(serving)
        .setCellConnectionStatus(if (serving) CellInfo.CONNECTION_PRIMARY_SERVING else CellInfo.CONNECTION_NONE)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("466").setMnc("92").setCi(123_456 * 256 + 11)
                .setPci(pci).setTac(12345).setEarfcn(earfcn).setBandwidth(20_000).build()
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(100).setTimingAdvance(5).build()
        )
        .build()

    /** One CHT SIM in service on LTE, reporting [cells] through the telephony shadows. */
    private fun supplyCells(vararg cells: CellInfo) {
        val subscriptions = app.getSystemService(SubscriptionManager::class.java)
        // One active subscription, id 1 in slot 0, also made the default data subscription; the
        // first test expects selectedSubscriptionId to come out as 1.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setMcc("466").setMnc("92").buildSubscriptionInfo()
        )
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        val telephony = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).apply {
            // Maps subscription 1 back to this same manager, so per-subscription reads see the
            // values set below.
            setTelephonyManagerForSubscriptionId(1, telephony)
            setNetworkOperator("46692")
            setSimOperator("46692")
            setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
            setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
            // Sets both the polled cell list and the list handed to cell-info callbacks, so both
            // read paths see the same cells.
            setAllCellInfo(cells.toList())
            setCallbackCellInfos(cells.toList())
        }
    }

    @Test
    fun liveRefreshShowsTheServingCellAndDropsATransientPeak() {
        // A serving cell at −90 dBm and a non-serving neighbour at −44 dBm.
        supplyCells(lteCell(45, 1750, -90, serving = true), lteCell(301, 3650, -44, serving = false))
        viewModel.refresh(hasPermissions = true)
        await("a live snapshot") { viewModel.state.value.snapshot != null }

        val state = viewModel.state.value
        // single() also asserts that exactly one PRIMARY cell came through.
        val primary = state.snapshot!!.cells.single { it.role == CellRole.PRIMARY }.raw
        assertEquals(45, primary.pci)
        assertEquals(1750, primary.earfcn)
        assertEquals(-90, primary.rsrp)
        assertEquals(1, state.selectedSubscriptionId)
        // -44 dBm with no strong previous reading is a transient peak and is not shown
        assertNull(state.snapshot!!.allLteCells.single { it.pci == 301 }.rsrp)
    }

    @Test
    fun replayStartsStepsAndEndsOverRecordedFrames() {
        // A snapshot with no cells; for replay only the frame times and the subscription matter.
        val snapshot = NetworkSnapshot(
            carrier = Carrier.CHT, plmn = "46692", operatorName = "中華電信", isInService = true,
            cells = emptyList(), allLteCells = emptyList(), allNrCells = emptyList(), isLteAdvanced = false,
            isNrNsa = false, hasNrUpperLayerIndicator = false, isDcNrRestricted = false,
            has5gIndicatorContext = false, serviceCellBandwidthsKhz = emptyList(),
            nrComponentBandwidthsKhz = emptyList(), debugReport = "",
        )
        val now = System.currentTimeMillis()
        // frames recorded for SIM 2 replay while no SIM is selected yet (a null id means all)
        (0 until 3).forEach { index ->
            ReplayHistoryStore.append(
                app,
                ReplayFrame(now - 3_000L + index * 1_000L, 2, snapshot, RrcDisplayStatus.IDLE, false, false),
            )
        }
        viewModel.startReplay()
        await("replay to start") { viewModel.state.value.replay.isActive }
        val replay = viewModel.state.value.replay
        // At least three, because the store is app-wide and may hold other frames; replay opens on
        // the newest frame.
        assertTrue(replay.frames.size >= 3)
        assertEquals(replay.frames.lastIndex, replay.selectedFrameIndex)

        // Steps back one frame from the last; replay still holds the state from before the step.
        viewModel.stepReplayFrame(-1)
        assertEquals(replay.frames.lastIndex - 1, viewModel.state.value.replay.selectedFrameIndex)

        viewModel.endReplay(hasPermissions = false, refreshNow = false)
        // Ending restores the default replay state.
        assertEquals(ReplayUiState(), viewModel.state.value.replay)
    }

    @Test
    fun databaseExportThenImportThroughAContentResolver() {
        val repository = StationDatabaseStore.repository(app)
        val sighting = DatabaseSnapshot(
            NetworkSnapshot(
                carrier = Carrier.CHT, plmn = "46692", operatorName = "中華電信", isInService = true,
                rat = RadioAccessTechnology.LTE,
                cells = listOf(
                    DisplayCell(
                        RawLteCell(
                            earfcn = 1275, pci = 45, eci = 123_456L * 256 + 11, tac = 12345, bandwidthKhz = 20_000,
                            rsrp = -90, rsrq = -10, snrTenthDb = 100, timingAdvance = 5, isRegistered = true,
                            connectionStatus = 1,
                        ),
                        CellRole.PRIMARY,
                        BandDefinition("B3", "B3", setOf(1275)),
                    )
                ),
                allLteCells = emptyList(), allNrCells = emptyList(), isLteAdvanced = false, isNrNsa = false,
                hasNrUpperLayerIndicator = false, isDcNrRestricted = false, has5gIndicatorContext = false,
                serviceCellBandwidthsKhz = emptyList(), nrComponentBandwidthsKhz = emptyList(), debugReport = "",
            ),
            subscriptionId = 1,
        )
        repository.recordAll(listOf(sighting))
        // Recording the same sighting a second time must still leave a single station, as the size
        // check shows.
        repository.recordAll(listOf(sighting))
        val recorded = repository.stations.value
        assertEquals(1, recorded.size)
        // Lets the view model write, which this test needs for export and import.
        viewModel.setLicenseAllowsWrites(true)

        // the system document picker hands back a content Uri; the shadow resolver serves its streams
        val document = Uri.parse("content://com.android.externalstorage.documents/document/stations.csv")
        val written = ByteArrayOutputStream()
        // Everything the view model writes to the document collects in this buffer, which is later
        // served back as the import's input.
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        var exported: Boolean? = null
        viewModel.exportDatabase(app.contentResolver, document) { exported = it }
        await("the export") { exported != null }
        assertEquals(true, exported)

        // Empties the repository, as the next check confirms, so the import has to rebuild it.
        repository.clearNotReconnectedSince(null)
        assertTrue(repository.stations.value.isEmpty())
        shadowOf(app.contentResolver).registerInputStream(document, ByteArrayInputStream(written.toByteArray()))
        var imported: Boolean? = null
        viewModel.importDatabase(app.contentResolver, document) { imported = it }
        await("the import") { imported != null }
        assertEquals(true, imported)
        // The stations after import are compared only as eNB and TAC pairs.
        assertEquals(recorded.map { it.enb to it.tac }, repository.stations.value.map { it.enb to it.tac })
    }

    @Test
    fun clearAllEventsEmptiesTheLogOnlyWhenWritesAreAllowed() {
        val log = NetworkEventStore.repository(app)
        log.append(NetworkEvent(NetworkEventType.PING_START, System.currentTimeMillis()))
        await("the event") { viewModel.events.value.isNotEmpty() }

        // Writes are not allowed yet, so this call must leave the log untouched; the fixed 200 ms
        // wait gives a clear that wrongly ran time to show.
        viewModel.clearAllEvents()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertTrue(viewModel.events.value.isNotEmpty())

        viewModel.setLicenseAllowsWrites(true)
        viewModel.clearAllEvents()
        await("the log to clear") { viewModel.events.value.isEmpty() }
    }

    @Test
    fun rrcPingReachesALocalListenerThroughTheCustomAddress() {
        ServerSocket(53, 50, InetAddress.getByName("127.0.5.3")).use { listener ->
            val accepting = Thread { runCatching { while (true) listener.accept().close() } }.apply { start() }
            // The address is saved into settings only after verification against this listener
            // succeeds, as the two checks below show.
            viewModel.verifyAndSaveCustomRrcPingAddress("127.0.5.3")
            await("the verification") { viewModel.pingAddressVerification.value.wasSuccessful != null }
            assertEquals(true, viewModel.pingAddressVerification.value.wasSuccessful)
            assertEquals("127.0.5.3", viewModel.settings.value.customRrcPingAddress)

            // Turns on use of the saved custom address before measuring.
            viewModel.updateSettings { it.copy(useCustomRrcPingAddress = true) }
            viewModel.measureRrcPing()
            await("a ping time") { viewModel.rrcPingMs.value != null }
            assertTrue(viewModel.rrcPingMs.value!! >= 0)
            listener.close()
            accepting.join(1_000)
        }
    }
}
