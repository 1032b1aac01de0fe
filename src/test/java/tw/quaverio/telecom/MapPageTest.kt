/*
 * Renders MapPage and StationVisualizationPage through the Compose test rule, with native graphics
 * so drawn pixels can be read back. The first test seeds the station database with two estimates
 * for one station. It feeds two simulated GPS fixes to MapLocationRecorder, checks a track pixel
 * beside the canvas centre, and taps the canvas to see which estimate is drawn. The second pans
 * the map and checks that the viewport stored in MapViewportStore when the page leaves composition
 * moved east. The third checks the sector list shown for a stored station against a serving
 * snapshot.
 */
package tw.quaverio.telecom

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing real, which the track pixel check depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MainViewModel::class.java]
    }

    /** Zoom 16 over Taipei: about 2 m a pixel. */
    private val viewport = SavedMapViewport(25.0330, 121.5654, 16, 1f)

    /** The recorder is a process-wide object: its listener must not outlive this test's location manager. */
    @After
    fun clear() {
        store.clear()
        MapLocationRecorder.configure(app, enabled = false, estimateStationPositions = false, requestedSamplingIntervalMillis = 3_000L)
    }

    /**
     * A B3 LTE cell at EARFCN 1275 on eNB 222,333 (ECI = eNB × 256 + 11). Only PCI, RSRP and role
     * vary, and every role except NEIGHBOR counts as registered.
     */
    private fun cell(pci: Int, rsrp: Int, role: CellRole) = DisplayCell(
        RawLteCell(
            earfcn = 1275, pci = pci, eci = 222_333L * 256 + 11, tac = 12345, bandwidthKhz = 20_000, rsrp = rsrp,
            rsrq = -10, snrTenthDb = 100, timingAdvance = 5, isRegistered = role != CellRole.NEIGHBOR, connectionStatus = 1
        ),
        role,
        BandDefinition("B3", "B3", setOf(1275))
    )

    private fun snapshot(vararg cells: DisplayCell) = NetworkSnapshot(
        carrier = Carrier.CHT, plmn = "46692", operatorName = "中華電信", isInService = true,
        rat = RadioAccessTechnology.LTE, cells = cells.toList(), allLteCells = emptyList(), allNrCells = emptyList(),
        isLteAdvanced = false, isNrNsa = false, hasNrUpperLayerIndicator = false, isDcNrRestricted = false,
        has5gIndicatorContext = false, serviceCellBandwidthsKhz = emptyList(), nrComponentBandwidthsKhz = emptyList(),
        debugReport = ""
    )

    /** A GPS fix, handed to the recorder's listener on the main looper. */
    private fun gpsFix(locationManager: LocationManager, longitude: Double, elapsedSeconds: Long) {
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 25.0330
                this.longitude = longitude
                accuracy = 8f
                time = System.currentTimeMillis()
                // the shadow hands a listener one fix per requested interval of this clock
                elapsedRealtimeNanos = elapsedSeconds * 1_000_000_000L
            }
        )
        // Idling hands the fix to the listener now rather than on some later looper pass.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds; the recorder samples on its own thread. */
    private fun await(done: () -> Boolean) {
        // Up to 500 polls about 20 ms apart, roughly 10 s, before failing.
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun drawsTheGpsTrackAndShowsATappedStation() {
        // The recorder needs both the fine-location permission and an enabled GPS provider to
        // receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = checkNotNull(app.getSystemService(LocationManager::class.java))
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A station seen twice, then solved from two observations to the viewport's centre.
        val repository = StationDatabaseStore.repository(app)
        val sighting = DatabaseSnapshot(snapshot(cell(45, -90, CellRole.PRIMARY)), subscriptionId = 1)
        repository.recordAll(listOf(sighting))
        repository.recordAll(listOf(sighting))
        val observation = StationEstimationObservation(
            capturedAtMillis = 1_700_000_000_000L, gpsCapturedAtMillis = 1_700_000_000_000L, subscriptionId = 1,
            plmn = "46692", tac = 12345, enb = 222_333L, cell = 1, pci = 45, earfcn = 1275, timingAdvance = 5,
            latitude = 25.0330, longitude = 121.5654, accuracyMeters = 8f, bearingDegrees = null, speedKmh = null
        )
        // Both estimates share the key (PLMN 46692, eNB 222,333, cell 1) and list the same
        // observation twice, so they are two solves of one station.
        fun estimate(seen: StationEstimationObservation, latitude: Double, uncertainty: Float) = StationPositionEstimate(
            key = StationEstimateKey("46692", 222_333L, 1), observations = listOf(seen, seen), latitude = latitude,
            longitude = 121.5654, uncertaintyMeters = uncertainty, highlightedPci = 45, highlightedSectorCenterDegrees = 120f
        )
        // An hour-old estimate 0.0015° north (77 dp), then a re-solve to the centre: both stay stored for the location.
        repository.recordStationPositionEstimates(
            listOf(estimate(observation.copy(capturedAtMillis = 1_699_996_400_000L), 25.0345, 5_000f))
        )
        // The newer solve lies at the viewport centre with ±120 m; the tap check below expects
        // that figure.
        repository.recordStationPositionEstimates(listOf(estimate(observation, 25.0330, 120f)))
        viewModel.updateSettings { it.copy(mapLocationTrackingEnabled = true) }
        viewModel.setLicenseAllowsWrites(true)
        // Saved before composing so the page opens on this centre and zoom, which the pixel and
        // tap positions rely on.
        MapViewportStore.save(app, viewport)

        compose.setContent { MapPage(viewModel) }
        compose.waitForIdle()
        // Two fixes west and east of the centre: the track crosses the middle of the canvas.
        gpsFix(locationManager, 121.5640, elapsedSeconds = 0)
        await { MapLocationRecorder.samples.value.isNotEmpty() }
        // The elapsed clock moves on 10 s, so the shadow passes this second fix to the listener.
        gpsFix(locationManager, 121.5668, elapsedSeconds = 10)
        // Waits for the second fix by its longitude, because latest may still hold the first.
        await { MapLocationRecorder.latest.value?.longitude == 121.5668 }
        compose.waitForIdle()

        // The window drawn into a bitmap (the test's capture of a node needs a hardware renderer).
        val window = compose.activity.window.decorView
        val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(image))
        val centre = compose.onNodeWithTag("map_canvas").fetchSemanticsNode().boundsInWindow.center
        // 20 px left of the centre lies on the horizontal track between the two fixes.
        val pixel = image.getPixel(centre.x.toInt() - 20, centre.y.toInt())
        val track = MapTrackColor.toArgb()
        // Compares the red, green and blue bytes (shifts 16, 8 and 0) within 8 levels each to
        // allow for anti-aliasing; alpha is not checked.
        for (shift in listOf(16, 8, 0)) {
            assertTrue("track pixel", abs((pixel shr shift and 0xFF) - (track shr shift and 0xFF)) <= 8)
        }

        // Only the newest estimate is drawn: the old one's spot has nothing to tap.
        compose.onNodeWithTag("map_canvas").performTouchInput { click(center - Offset(0f, 77.dp.toPx())) }
        compose.onNodeWithText("推估誤差", substring = true).assertDoesNotExist()
        compose.onNodeWithTag("map_canvas").performTouchInput { click(center) }
        // A tap on the centre hits the newer estimate and opens its details.
        compose.onNodeWithText("eNB 222333", substring = true).assertExists()
        compose.onNodeWithText("推估誤差 ±120 m").assertExists()
        // The coordinate line may appear later than the rest, so it is polled for up to 10 s.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("25.03300, 121.56540", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aPannedViewportIsStoredWhenThePageCloses() {
        MapViewportStore.save(app, viewport)
        // Compose state: setting it false removes MapPage from composition, the moment the
        // viewport is expected to be stored.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) MapPage(viewModel) }

        // The swipe drags the content left, which brings ground further east into view.
        compose.onNodeWithTag("map_canvas").performTouchInput { swipeLeft() }
        shown = false
        compose.waitForIdle()

        // The next start reads this viewport: dragging the map left moved the centre east.
        val stored = checkNotNull(MapViewportStore.read(app))
        assertTrue(stored.longitude > viewport.longitude)
        // A horizontal swipe must leave the latitude unchanged to within 1e-6.
        assertEquals(viewport.latitude, stored.latitude, 1e-6)
        assertEquals(viewport.sourceZoom, stored.sourceZoom)
    }

    @Test
    fun visualisationShowsTheServingStationsSectors() {
        // A stored station with one estimate whose sectors are PCI 45 at 120° and PCI 46 at 240°.
        val station = StoredStation(
            plmn = "46692", tac = 12345, enb = 222_333L, connectionCount = 2, firstConnectedAtMillis = 0L,
            lastConnectedAtMillis = 0L, cells = emptyList(),
            positionEstimates = listOf(
                StoredStationPositionEstimate(
                    locationId = 1, latitude = 25.0330, longitude = 121.5654, uncertaintyMeters = 120f,
                    confidenceWeight = 0.8f, sectorCenterDegrees = 120f, sectorCount = 3, pci = 45,
                    observedAtMillis = 0L, observationCount = 2,
                    sectors = listOf(StoredStationSector(45, 120f), StoredStationSector(46, 240f))
                )
            )
        )
        // The serving primary PCI 45 matches a stored sector; the neighbour PCI 300 matches none.
        val serving = snapshot(cell(45, -90, CellRole.PRIMARY), cell(300, -105, CellRole.NEIGHBOR))

        compose.setContent { StationVisualizationPage(serving, listOf(station)) }

        // Only the sector whose PCI is serving carries the extra label; the other is listed
        // without it, and the neighbour is shown with its RSRP.
        compose.onNodeWithText("PCI 45　120°　服務中").assertExists()
        compose.onNodeWithText("PCI 46　240°").assertExists()
        compose.onNodeWithText("PCI 300　-105 dBm", substring = true).assertExists()
    }
}
