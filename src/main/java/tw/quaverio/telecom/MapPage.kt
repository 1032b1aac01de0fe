/*
 * Draws the map on a plain Compose Canvas and projects every point through a Web Mercator
 * MapProjection, built anew from the current viewport for each draw, pan and tap. Live data comes
 * from the MapLocationRecorder flows and the view model; during a replay, the replay's samples and
 * station timeline take their place. The viewport is local state: it is read once from
 * MapViewportStore, follows the position until the user moves the map, and is saved back when the
 * page leaves composition. Gestures change the viewport and the selected station. The selected
 * station's address is looked up on Dispatchers.IO and shown in a bottom card.
 */
package tw.quaverio.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val MapCardColor = Color(0xFF111B31)
internal val MapTrackColor = Color(0xFF4FE3C1)
private val MapPositionColor = Color(0xFF7CB8FF)
private val MapTaCircleColor = Color(0xFFFFC857)
private val MapPreviewColor = Color(0xFF9EABC3)

/**
 * zoomedBy keeps sourceZoom between these bounds. Past them, visualScale is clamped to 1–2 instead
 * of moving further.
 */
private const val MIN_ZOOM = 3
private const val MAX_ZOOM = 19
/**
 * The Web Mercator latitude limit. Clamping to it keeps the ln in worldY finite and the map
 * square.
 */
private const val MAX_LATITUDE = 85.05112878
/**
 * The equatorial circumference from the WGS 84 equatorial radius, used to turn metres into world
 * pixels.
 */
private const val EARTH_CIRCUMFERENCE_METERS = 2 * PI * 6_378_137.0
/**
 * Ground distance per timing-advance unit: a TA circle's radius is the TA value times 78 m.
 */
private const val TA_STEP_METERS = 78.0
/**
 * Given in dp and multiplied by the density at tap time, so a density of 3 gives a 72 px hit
 * radius.
 */
private const val STATION_HIT_RADIUS_DP = 24f

/** With no saved viewport the map opens over Taiwan, then follows the first position. */
private val DefaultViewport = SavedMapViewport(latitude = 23.7, longitude = 121.0, sourceZoom = 7, visualScale = 1f)

/**
 * Web Mercator projection of [viewport] onto a canvas of [size] px: 256 dp tiles at sourceZoom,
 * times visualScale, with the viewport's centre in the middle of the canvas.
 */
private class MapProjection(val viewport: SavedMapViewport, val size: Size, val density: Float) {
    // The full world width in canvas px. For example, density 2, zoom 7 and scale 1 give 256 × 2 ×
    // 128 = 65,536 px.
    private val world = 256.0 * density * 2.0.pow(viewport.sourceZoom) * viewport.visualScale
    // The viewport centre in world px. toScreen and panned both work relative to it.
    private val centreX = worldX(viewport.longitude)
    private val centreY = worldY(viewport.latitude)

    // Linear in longitude: −180 maps to 0 and 180 to world. For example, 121° lands at 301/360 of
    // the width.
    private fun worldX(longitude: Double) = (longitude + 180.0) / 360.0 * world

    private fun worldY(latitude: Double): Double {
        // Latitude is clamped before sin, so s stays strictly between −1 and 1 and the log
        // argument stays positive.
        val s = sin(Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        // Latitude 0 gives 0.5 × world. Northern latitudes give smaller y, so north is up on the
        // canvas.
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * world
    }

    // Subtracting the centre and adding half the canvas size puts the viewport centre at the
    // middle of the canvas.
    fun toScreen(latitude: Double, longitude: Double) = Offset(
        (worldX(longitude) - centreX + size.width / 2).toFloat(),
        (worldY(latitude) - centreY + size.height / 2).toFloat(),
    )

    /** Ground distance at [latitude] in canvas px. */
    fun metersToPx(meters: Double, latitude: Double): Float =
        (meters * world / (EARTH_CIRCUMFERENCE_METERS * cos(Math.toRadians(latitude)))).toFloat()

    /** The viewport after the content moved by [pan] px: the centre moves the other way. */
    fun panned(pan: Offset): SavedMapViewport {
        // The pan is subtracted: dragging the content right by 10 px moves the centre 10 world px
        // left.
        val x = centreX - pan.x
        val y = centreY - pan.y
        // The new centre is converted back with the inverse Mercator, atan(sinh(π(1 − 2y/world))).
        // Both coordinates are clamped so a long drag cannot leave the projected range.
        return viewport.copy(
            latitude = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / world)))).coerceIn(-MAX_LATITUDE, MAX_LATITUDE),
            longitude = (x / world * 360.0 - 180.0).coerceIn(-180.0, 180.0),
        )
    }
}

/** Folds [factor] into the scale, moving whole doublings into sourceZoom (3 to 19). */
private fun SavedMapViewport.zoomedBy(factor: Float): SavedMapViewport {
    // For example, sourceZoom 7 with visualScale 1.5 and a factor of 1.6 gives 2.4, which becomes
    // zoom 8 with scale 1.2. A factor of 1 leaves the viewport as it was.
    var zoom = sourceZoom
    var scale = visualScale * factor
    // At MAX_ZOOM the scale can stay at 2 or above and is clamped to 2 below, so zooming in stops
    // there. The second loop does the same at MIN_ZOOM, where a scale under 1 is raised to 1.
    while (scale >= 2f && zoom < MAX_ZOOM) {
        zoom++
        scale /= 2f
    }
    while (scale < 1f && zoom > MIN_ZOOM) {
        zoom--
        scale *= 2f
    }
    return copy(sourceZoom = zoom, visualScale = scale.coerceIn(1f, 2f))
}

/**
 * The newest stored estimate of each location of a database station (the list is newest first), in the form the map
 * and the replay timeline share.
 */
private fun StoredStation.mapEstimates(): List<StationPositionEstimate> = positionEstimates.distinctBy { it.locationId }.map { stored ->
    StationPositionEstimate(
        key = StationEstimateKey(plmn, enb, stored.locationId),
        observations = emptyList(),
        latitude = stored.latitude,
        longitude = stored.longitude,
        uncertaintyMeters = stored.uncertaintyMeters,
        highlightedPci = stored.pci,
        highlightedSectorCenterDegrees = stored.sectorCenterDegrees,
        sectors = stored.sectors.map { StationSector(it.pci, it.centerDegrees) },
        sectorCount = stored.sectorCount,
        confidenceWeight = stored.confidenceWeight,
    )
}

/**
 * Selection compares these three fields, so a selected station stays selected while the estimate
 * lists are rebuilt.
 */
private fun StationPositionEstimate.identity() = ActiveMapStationIdentity(key.plmn, key.enb, highlightedPci)

/**
 * Either fine or coarse location permission counts as permitted.
 */
private fun Context.locationPermitted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The MAP page: a canvas projecting latitude/longitude (no tile layer) with the GPS track, the
 * current position, the live TA circles and the estimated stations coloured by carrier. During a
 * replay it shows the replay's samples up to the cursor and the station estimates at the cursor.
 * Pan/zoom is kept in [MapViewportStore]; a tap on a station shows its identity, uncertainty and
 * estimated address.
 */
@Composable
internal fun MapPage(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val state by viewModel.state.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val stations by viewModel.databaseStations.collectAsState()
    val latest by MapLocationRecorder.latest.collectAsState()
    val samples by MapLocationRecorder.samples.collectAsState()
    val liveTaCircles by MapLocationRecorder.liveTaCircleObservations.collectAsState()
    val networkPreview by MapLocationRecorder.networkPreviewLocation.collectAsState()
    val gpsFallbackActive by MapLocationRecorder.gpsFallbackActive.collectAsState()

    // The shell configures tracking on start and stop; the page does the same for the visible app
    // when it opens, so a permission granted since the last start takes effect.
    LaunchedEffect(Unit) {
        // Runs once each time the page enters composition, with the permission state at that
        // moment.
        viewModel.configureMapLocationTracking(context.locationPermitted(), appIsVisible = true)
    }

    val replay = state.replay
    // A null cursor keeps every replay sample. Otherwise samples up to and including the cursor
    // time are kept.
    val cursor = replay.selectedFrame?.capturedAtMillis
    val track = if (replay.isActive) {
        replay.mapSamples.filter { cursor == null || it.capturedAtMillis <= cursor }
    } else {
        samples
    }
    // In replay, the marker sits on the last sample at or before the cursor. Otherwise it sits on
    // the newest recorded location.
    val position = if (replay.isActive) track.lastOrNull() else latest
    // The network preview is drawn only outside replay and only while there is no position.
    val preview = networkPreview.takeIf { !replay.isActive && position == null }
    val taCircles = if (replay.isActive) emptyList() else liveTaCircles
    val servingCarrier = state.snapshot?.carrier
    // In replay, the estimates come from the station timeline at the cursor; otherwise from every
    // stored station's estimates.
    val shownEstimates = (
        if (replay.isActive) replay.stationTimeline?.estimatesAt(cursor).orEmpty()
        else stations.flatMap { it.mapEstimates() }
        ).filter {
            // Only estimates with hasPosition reach the canvas and the tap handler, and both read
            // latitude and longitude with !!.
            it.hasPosition &&
                (!settings.mapOnlyCurrentDataSimCarrierStations || Carrier.fromNetwork(it.key.plmn, null) == servingCarrier)
        }

    // Read once per entry into composition. Both the starting viewport and the starting follow
    // mode depend on it.
    val savedViewport = remember { MapViewportStore.read(context) }
    var viewport by remember { mutableStateOf(savedViewport ?: DefaultViewport) }
    // Follow keeps the position in the centre; a pan switches to free. A restored viewport starts free.
    var follow by remember { mutableStateOf(savedViewport == null) }
    val followLatitude = position?.latitude ?: preview?.latitude
    val followLongitude = position?.longitude ?: preview?.longitude
    // Runs again whenever the followed coordinates change while follow is on. Only the centre is
    // replaced, so the zoom is kept.
    LaunchedEffect(follow, followLatitude, followLongitude) {
        if (follow && followLatitude != null && followLongitude != null) {
            viewport = viewport.copy(latitude = followLatitude, longitude = followLongitude)
        }
    }
    DisposableEffect(Unit) {
        // The lambda reads the delegated viewport when it runs, so the latest pan and zoom are
        // saved rather than the first one.
        onDispose { MapViewportStore.save(context, viewport) }
    }

    var selected by remember { mutableStateOf<ActiveMapStationIdentity?>(null) }
    // Becomes null, and the card disappears, once the selected station is no longer in
    // shownEstimates, for example after the replay cursor moves or a filter changes.
    val selectedEstimate = selected?.let { identity -> shownEstimates.firstOrNull { it.identity() == identity } }
    // The pointerInput(Unit) blocks are never restarted, so the tap handler reads the estimates
    // through this holder to see the current list.
    val currentEstimates by rememberUpdatedState(shownEstimates)

    Box(modifier.fillMaxSize().background(AppBackground)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .testTag("map_canvas")
                .pointerInput(Unit) {
                    // Any transform, a pure zoom included, turns follow off. The pan is applied
                    // first and the zoom after it; the gesture centroid is ignored, so zoom always
                    // works around the canvas centre.
                    detectTransformGestures { _, pan, zoom, _ ->
                        follow = false
                        viewport = MapProjection(viewport, size.toSize(), density).panned(pan).zoomedBy(zoom)
                    }
                }
                .pointerInput(Unit) {
                    // The tap handler builds its projection from the current viewport and canvas
                    // size, the same inputs the draw pass uses.
                    detectTapGestures { tap ->
                        val projection = MapProjection(viewport, size.toSize(), density)
                        // The station nearest the tap within the hit radius; a tap elsewhere clears the card.
                        selected = currentEstimates
                            .map { estimate ->
                                val point = projection.toScreen(estimate.latitude!!, estimate.longitude!!)
                                // Each station's screen point is worked out once here, so the
                                // filter and the comparator below do not project it again.
                                ViewportCandidate(estimate, point.x, point.y)
                            }
                            .filter { hypot(it.x - tap.x, it.y - tap.y) <= STATION_HIT_RADIUS_DP * density }
                            .minWithOrNull(ViewportCandidateDistanceComparator(tap.x, tap.y))
                            ?.estimate
                            ?.identity()
                    }
                }
        ) {
            val projection = MapProjection(viewport, size, density)
            // The fold adds each estimate to the list of its accent; a group starts as null and
            // orEmpty turns that into an empty list.
            val byCarrier = StationCarrierGrouping(shownEstimates)
                .aggregate { _, group: List<StationPositionEstimate>?, estimate, _ -> group.orEmpty() + estimate }
            // The uncertainty halos are drawn first, so the track and markers appear above them. A
            // null uncertainty gives a radius of 0.
            byCarrier.forEach { (accent, group) ->
                group.forEach { estimate ->
                    val latitude = estimate.latitude!!
                    drawCircle(
                        Color(accent).copy(alpha = 0.15f),
                        radius = projection.metersToPx((estimate.uncertaintyMeters ?: 0f).toDouble(), latitude),
                        center = projection.toScreen(latitude, estimate.longitude!!),
                    )
                }
            }
            // Negative TA values are skipped. TA 0 is raised to half a step (39 m) so it stays
            // visible, and TA 5 gives 390 m.
            taCircles.filter { it.timingAdvance >= 0 }.forEach { observation ->
                drawCircle(
                    MapTaCircleColor,
                    radius = projection.metersToPx(
                        (observation.timingAdvance * TA_STEP_METERS).coerceAtLeast(TA_STEP_METERS / 2),
                        observation.latitude,
                    ),
                    center = projection.toScreen(observation.latitude, observation.longitude),
                    style = Stroke(1.5.dp.toPx()),
                )
            }
            // A path needs at least two samples; a single sample draws no track.
            if (track.size >= 2) {
                val path = Path()
                track.forEachIndexed { index, sample ->
                    val point = projection.toScreen(sample.latitude, sample.longitude)
                    if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                }
                drawPath(path, MapTrackColor, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // The station dots are a second pass over the same groups, drawn after the track so
            // they sit above it. The selected station also gets a white ring.
            byCarrier.forEach { (accent, group) ->
                group.forEach { estimate ->
                    val centre = projection.toScreen(estimate.latitude!!, estimate.longitude!!)
                    drawCircle(Color(accent), radius = 6.dp.toPx(), center = centre)
                    if (estimate.identity() == selected) {
                        drawCircle(Color.White, radius = 9.dp.toPx(), center = centre, style = Stroke(2.dp.toPx()))
                    }
                }
            }
            // The preview is a hollow ring, so it can be told apart from the filled GPS marker.
            preview?.let {
                val centre = projection.toScreen(it.latitude, it.longitude)
                it.accuracyMeters?.let { accuracy ->
                    drawCircle(MapPreviewColor.copy(alpha = 0.15f), projection.metersToPx(accuracy.toDouble(), it.latitude), centre)
                }
                drawCircle(MapPreviewColor, radius = 6.dp.toPx(), center = centre, style = Stroke(2.dp.toPx()))
            }
            // Drawn last, so the current position stays on top of the track, the stations and the
            // preview.
            position?.let {
                val centre = projection.toScreen(it.latitude, it.longitude)
                it.accuracyMeters?.let { accuracy ->
                    drawCircle(MapPositionColor.copy(alpha = 0.15f), projection.metersToPx(accuracy.toDouble(), it.latitude), centre)
                }
                drawCircle(Color.White, radius = 7.dp.toPx(), center = centre)
                drawCircle(MapPositionColor, radius = 5.dp.toPx(), center = centre)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The first matching case wins, so replay overrides the tracking, fallback and waiting
            // messages. With no case matching, the text is empty.
            val status = when {
                replay.isActive -> "回放中：顯示回放紀錄的軌跡與當時的推估站台"
                !settings.mapLocationTrackingEnabled -> "GPS 軌跡紀錄未開啟，可於設定中開啟"
                gpsFallbackActive -> "GPS 訊號不佳，暫以網路定位顯示"
                position == null -> "等待 GPS 定位…"
                else -> null
            }
            Text(status.orEmpty(), Modifier.weight(1f), color = Muted, fontSize = 12.sp)
            FilterChip(
                selected = follow,
                onClick = { follow = !follow },
                label = { Text("跟隨目前位置") },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MapCardColor,
                    labelColor = Muted,
                    selectedContainerColor = MapPositionColor.copy(alpha = 0.25f),
                    selectedLabelColor = Bright,
                ),
            )
        }

        selectedEstimate?.let { estimate ->
            val carrier = Carrier.fromNetwork(estimate.key.plmn, null)
            // Keyed on the coordinates, so selecting a station in another place restarts the
            // lookup. Until it finishes, the value is null and the card shows 查詢中.
            val address by produceState<String?>(null, estimate.latitude, estimate.longitude) {
                // The address lookup runs on Dispatchers.IO, off the main thread. The assignment
                // happens back in the producer's scope.
                value = withContext(Dispatchers.IO) {
                    estimatedLocationAddress(
                        context,
                        StoredStationPositionEstimate(
                            locationId = estimate.key.locationId,
                            latitude = estimate.latitude!!,
                            longitude = estimate.longitude!!,
                            uncertaintyMeters = estimate.uncertaintyMeters ?: 0f,
                            confidenceWeight = estimate.confidenceWeight,
                            sectorCenterDegrees = estimate.highlightedSectorCenterDegrees,
                            sectorCount = estimate.sectorCount,
                            pci = estimate.highlightedPci,
                            observedAtMillis = estimate.observations.lastOrNull()?.capturedAtMillis ?: 0L,
                            observationCount = estimate.observations.size,
                        ),
                    )
                }
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .background(MapCardColor, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(carrier.displayName, color = Color(carrier.accent), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "eNB ${estimate.key.enb}　PCI ${estimate.highlightedPci}　PLMN ${estimate.key.plmn ?: "-"}",
                    color = Bright,
                    fontSize = 14.sp,
                )
                // A null uncertainty shows as ±0 m. The value is rounded to whole metres.
                Text("推估誤差 ±${(estimate.uncertaintyMeters ?: 0f).roundToInt()} m", color = Muted, fontSize = 13.sp)
                Text(address ?: "推估地址查詢中…", color = Muted, fontSize = 13.sp)
            }
        }
    }
}
