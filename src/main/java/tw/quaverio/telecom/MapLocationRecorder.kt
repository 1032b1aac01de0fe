/*
 * Records GPS track samples during a live map session and pairs them with LTE serving-cell radio
 * state to produce station estimation observations (timing advance or RSRP readings tied to a
 * position). `configure` registers a location listener and starts a periodic sampler.
 * `updateRadio` queues serving timing-advance changes per subscription. Each sampler tick
 * (`captureCurrentSample`) builds a sample from the latest usable GPS fix, then matches queued
 * changes, stale-RSRP assists and neighbor signals against it. Observations pass a GPS-bounce
 * deferral step, are committed to the history stores and trigger a station re-solve request. Maps,
 * queues and read-modify-write flow updates are guarded by `lock`, and nothing is sampled until
 * `configure` has stored an application context.
 */
package tw.quaverio.telecom

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MapLocationRecorder {
    /**
     * Caps both `_samples` and `_stationEstimationObservations` through `takeLast`. At the default
     * 3 s interval, 7,200 samples cover 21,600 s, which is 6 hours.
     */
    private const val MAX_IN_MEMORY_SAMPLES = 7_200
    /**
     * Bounds applied by `configure` through `coerceIn`: a request of 500 ms becomes 1,000 ms, and
     * a request of 60,000 ms becomes 30,000 ms.
     */
    private const val MIN_SAMPLING_INTERVAL_MILLIS = 1_000L
    private const val MAX_SAMPLING_INTERVAL_MILLIS = 30_000L
    /**
     * Accuracy ceiling in `isUsableMapLocation`, and also the looser ceiling for fast-moving
     * stale-RSRP assists.
     */
    private const val MAX_MAP_ACCURACY_METERS = 30f
    /**
     * Freshness limit for both GPS and network fixes, measured as `location.time` against the wall
     * clock.
     */
    private const val MAX_LAST_KNOWN_AGE_MILLIS = 15_000L
    /**
     * Delay in `markGpsDegraded` before `gpsFallbackActive` is raised.
     */
    internal const val GPS_FALLBACK_GRACE_MILLIS = 10_000L
    /**
     * Window in `hasUsableGpsSignal` after the last usable fix.
     */
    private const val MAX_GPS_SIGNAL_AGE_MILLIS = 15_000L
    internal const val CATCH_UP_SOLVE_INTERVAL_MILLIS = 30_000L
    internal const val MAX_PENDING_CATCH_UP_SOLVES = 2
    /**
     * `SupervisorJob` keeps a failing child, such as one neighbor re-solve, from cancelling the
     * sampler loop or other launched work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the per-subscription maps, queues, solve bookkeeping and the read-modify-write
     * updates of the list flows.
     */
    internal val lock = Any()
    private val _latest = MutableStateFlow<LocationTrackSample?>(null)
    val latest: StateFlow<LocationTrackSample?> = _latest.asStateFlow()
    /**
     * Each append builds a new list with `+`, so collectors always receive a fresh value rather
     * than a mutated one.
     */
    private val _samples = MutableStateFlow<List<LocationTrackSample>>(emptyList())
    val samples: StateFlow<List<LocationTrackSample>> = _samples.asStateFlow()

    private val _stationEstimationObservations = MutableStateFlow<List<StationEstimationObservation>>(emptyList())
    val stationEstimationObservations: StateFlow<List<StationEstimationObservation>> =
        _stationEstimationObservations.asStateFlow()
    /**
     * Holds only fresh-TA observations for the station in `liveTaCircleStation`, capped at 48. It
     * is emptied whenever the serving eNB changes.
     */
    private val _liveTaCircleObservations = MutableStateFlow<List<StationEstimationObservation>>(emptyList())
    val liveTaCircleObservations: StateFlow<List<StationEstimationObservation>> =
        _liveTaCircleObservations.asStateFlow()

    /**
     * Set from network fixes only while no usable GPS signal exists, and cleared by the next
     * usable GPS fix.
     */
    internal val _networkPreviewLocation = MutableStateFlow<NetworkMapPreviewLocation?>(null)
    val networkPreviewLocation: StateFlow<NetworkMapPreviewLocation?> =
        _networkPreviewLocation.asStateFlow()
    /**
     * Goes true once GPS has stayed degraded for the grace period, and back to false on a usable
     * fix.
     */
    internal val _gpsFallbackActive = MutableStateFlow(false)
    val gpsFallbackActive: StateFlow<Boolean> = _gpsFallbackActive.asStateFlow()

    /**
     * Radio snapshot with its subscription and the wall-clock time it arrived. The time is
     * compared with sample times to judge how fresh the radio is.
     */
    private data class RadioContext(
        val snapshot: NetworkSnapshot,
        val subscriptionId: Int?,
        val capturedAtMillis: Long,
    )

    /**
     * LTE serving-cell identity plus timing advance. Data-class equality is how `updateRadio`
     * detects a change. `timingAdvance` is `MISSING_TIMING_ADVANCE` when absent or outside 0..25.
     */
    private data class ServingSignature(
        val plmn: String?,
        val tac: Int,
        val enb: Long,
        val cell: Int,
        val pci: Int,
        val earfcn: Int,
        val timingAdvance: Int,
    )

    /**
     * The strongest in-range RSRP among non-neighbor cells of one eNB, with its EARFCN. The EARFCN
     * selects the threshold in `isUltraStrongRsrp`.
     */
    private data class RsrpSupport(
        val rsrp: Int,
        val earfcn: Int,
    )

    /**
     * A timing-advance change waiting for a GPS sample close enough in time to pair with it.
     */
    private data class PendingServingChange(
        val capturedAtMillis: Long,
        val subscriptionId: Int?,
        val signature: ServingSignature,
        val rsrpSupport: RsrpSupport?,
        val isTimingAdvanceFresh: Boolean,
        val timingAdvanceAgeMillis: Long,
    )

    /**
     * The last stale assist emitted per subscription. It is the basis for the time, distance and
     * RSRP rate limits in `captureStaleRsrpSupport`.
     */
    private data class StaleRsrpAssist(
        val capturedAtMillis: Long,
        val latitude: Double,
        val longitude: Double,
        val rsrp: Int,
    )

    /**
     * An observation held back because its position looked like a stationary GPS jump.
     * `stableSample` is the sample taken before the jump.
     */
    private data class DeferredStationObservation(
        val observation: StationEstimationObservation,
        val stableSample: LocationTrackSample,
        val expiresAtMillis: Long,
    )

    /**
     * Identifies a station by PLMN and eNB across every solve and clear map.
     */
    internal data class StationSolveKey(
        val plmn: String?,
        val enb: Long,
    )

    /**
     * RSRP floor for slow stale assists. Weaker readings produce no observation.
     */
    private const val MIN_RSRP_ASSIST_DBM = -85
    /**
     * RSRP floor once speed reaches 20 km/h.
     */
    private const val MIN_FAST_STALE_RSRP_DBM = -120
    private const val MAX_RSRP_ASSIST_ACCURACY_METERS = 12f
    /**
     * Below 3 km/h a sample counts as stationary for bounce detection and bounce return.
     */
    private const val MAX_STATIONARY_SPEED_KMH = 3f
    private const val MAX_NETWORK_PREVIEW_ACCURACY_METERS = 10_000f
    /**
     * At or above 20 km/h the stale-RSRP path relaxes accuracy to 30 m, the RSRP floor to -120
     * dBm, the interval to 8 s and the RSRP change to 2 dB, but doubles the movement threshold to
     * 78 m.
     */
    private const val FAST_STALE_TA_SPEED_KMH = 20f
    private const val DEFAULT_SAMPLING_INTERVAL_MILLIS = 3_000L
    /**
     * The serving TA must have been unchanged this long before a stale RSRP assist, unless the
     * RSRP itself counts as reliable.
     */
    private const val MIN_STALE_TA_AGE_FOR_RSRP_MILLIS = 12_000L
    private const val MIN_STALE_RSRP_INTERVAL_MILLIS = 12_000L
    private const val MIN_FAST_STALE_RSRP_INTERVAL_MILLIS = 8_000L
    private const val MIN_STALE_RSRP_MOVEMENT_METERS = 39.0
    private const val MIN_FAST_STALE_RSRP_MOVEMENT_METERS = 78.0
    private const val MIN_RSRP_CHANGE_DB = 3
    private const val MIN_FAST_STALE_RSRP_CHANGE_DB = 2
    private const val MAX_LIVE_TA_CIRCLE_OBSERVATIONS = 48
    /**
     * Deferral rule: a jump of at least 42 m within 12 s while slow is held for up to 20 s. A
     * sample back within 24 m of the pre-jump position discards it.
     */
    private const val GPS_BOUNCE_CONFIRM_WINDOW_MILLIS = 20_000L
    private const val MAX_GPS_BOUNCE_SAMPLE_GAP_MILLIS = 12_000L
    private const val GPS_BOUNCE_JUMP_METERS = 42.0
    private const val GPS_BOUNCE_RETURN_METERS = 24.0
    /**
     * Per-subscription queue cap. When exceeded, the oldest changes are dropped first.
     */
    private const val MAX_PENDING_SERVING_CHANGES = 12
    /**
     * Sentinel stored in `ServingSignature.timingAdvance` when no usable TA is reported.
     */
    private const val MISSING_TIMING_ADVANCE = -1

    /**
     * True only when recording was requested and a location permission is granted.
     */
    @Volatile internal var recordingEnabled = false
    /**
     * Keeps the listener registered for GPS-signal status even when recording is off.
     */
    @Volatile private var gpsSignalMonitoringEnabled = false
    @Volatile internal var stationEstimationEnabled = true
    @Volatile internal var samplingIntervalMillis = DEFAULT_SAMPLING_INTERVAL_MILLIS
    /**
     * Time of the first degraded GPS fix in the current streak. The grace coroutine compares it to
     * its own captured value to know whether the streak lasted.
     */
    @Volatile internal var gpsDegradedSinceMillis: Long? = null
    /**
     * Keyed by subscription id. A null key is allowed and used when no subscription is known.
     */
    private val lastServingSignatures = LinkedHashMap<Int?, ServingSignature>()
    private val pendingServingChanges = LinkedHashMap<Int?, ArrayDeque<PendingServingChange>>()
    /**
     * Stations waiting for the re-solve worker. `requestStationReSolve` removes and re-adds a key
     * so a repeated request moves it to the end.
     */
    internal val pendingStationSolves = LinkedHashSet<StationSolveKey>()
    /**
     * Highest `capturedThrough` requested per station. Requests that are not newer are ignored.
     */
    private val requestedStationSolveThrough = LinkedHashMap<StationSolveKey, Long>()
    /**
     * Incremented on every clear of a station, starting at 1 for the first clear.
     */
    internal val stationSolveRevisions = LinkedHashMap<StationSolveKey, Long>()
    /**
     * Wall-clock time of a station's last clear. Observations captured at or before it are dropped
     * on commit.
     */
    private val stationPositionClearThrough = LinkedHashMap<StationSolveKey, Long>()
    /**
     * Time the TA or eNB last changed per subscription. It is the basis of the TA age used by both
     * observation paths.
     */
    private val timingAdvanceChangedAt = LinkedHashMap<Int?, Long>()
    private val lastStaleRsrpAssists = LinkedHashMap<Int?, StaleRsrpAssist>()
    /**
     * Last neighbor-triggered solve per station, used for the 180 s throttle.
     */
    private val lastNeighborSolveAt = LinkedHashMap<StationSolveKey, Long>()
    /**
     * `Long.MIN_VALUE` means no scan yet. It is tested explicitly because `sample -
     * Long.MIN_VALUE` overflows to a negative number and would always look too recent.
     */
    private var lastNeighborScanAt = Long.MIN_VALUE
    /**
     * Buffered neighbor signals keyed by (PLMN, EARFCN, PCI). A later signal for the same key
     * replaces the earlier one until the next flush.
     */
    private val pendingNeighborScanSignals = LinkedHashMap<Triple<String?, Int, Int>, NeighborSignalObservation>()
    private val deferredStationObservations = mutableListOf<DeferredStationObservation>()
    private var liveTaCircleStation: StationSolveKey? = null
    /**
     * Set under `lock` by `requestStationReSolve`, so at most one worker is launched from there at
     * a time.
     */
    internal var stationSolveWorkerRunning = false
    /**
     * Null while the eNB identity is temporarily invalid. The stale-RSRP path reads this one.
     */
    @Volatile private var latestRadio: RadioContext? = null
    /**
     * Always the newest snapshot, even one with invalid identity. Sample band, PCI and RSRP and
     * the neighbor capture read this one.
     */
    @Volatile private var latestMapRadio: RadioContext? = null
    @Volatile internal var latestLocation: Location? = null
    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var applicationContext: Context? = null
    private var samplerStarted = false
    /**
     * While true, sampling and radio processing return early.
     */
    @Volatile internal var replayActive = false
    internal var historicalCatchUpStarted = false


    /**
     * Applies settings, registers or removes the location listener and starts the sampler once. It
     * may be called repeatedly: each call re-evaluates permission and the interval.
     */
    fun configure(
        context: Context,
        enabled: Boolean,
        estimateStationPositions: Boolean,
        requestedSamplingIntervalMillis: Long,
        monitorGpsSignal: Boolean = false,
    ) {
        // Only the application context is kept, so a passed-in Activity is not retained by this
        // object.
        val appContext = context.applicationContext
        synchronized(lock) {
            applicationContext = appContext
            ReplayHistoryStore.initialize(appContext)
            StationTaHistoryStore.initialize(appContext)
            // The neighbor store is initialised asynchronously, so its first use may race with
            // this launch.
            scope.launch { StationNeighborHistoryStore.initialize(appContext) }
            val permitted = hasLocationPermission(appContext)
            recordingEnabled = enabled && permitted
            gpsSignalMonitoringEnabled = (enabled || monitorGpsSignal) && permitted
            // Clearing the last fix time makes `hasUsableGpsSignal` return false once monitoring
            // is off.
            if (!gpsSignalMonitoringEnabled) latestUsableGpsFixMillis = null
            stationEstimationEnabled = estimateStationPositions
            val coercedInterval = requestedSamplingIntervalMillis
                .coerceIn(MIN_SAMPLING_INTERVAL_MILLIS, MAX_SAMPLING_INTERVAL_MILLIS)
            val intervalChanged = samplingIntervalMillis != coercedInterval
            samplingIntervalMillis = coercedInterval
            // Turning estimation off drops per-subscription radio state and deferred observations,
            // so re-enabling starts from scratch. Pending solves are kept.
            if (!stationEstimationEnabled) {
                lastServingSignatures.clear()
                pendingServingChanges.clear()
                timingAdvanceChangedAt.clear()
                lastStaleRsrpAssists.clear()
                deferredStationObservations.clear()
                liveTaCircleStation = null
                _liveTaCircleObservations.value = emptyList()
            }
            // `requestLocationUpdates` fixes the interval at registration. Unregistering nulls
            // `listener`, so the next branch registers again with the new interval.
            if (gpsSignalMonitoringEnabled && listener != null && intervalChanged) {
                unregisterLocationUpdatesLocked()
            }
            if (gpsSignalMonitoringEnabled && listener == null) {
                registerLocationUpdatesLocked(appContext)
            } else if (!gpsSignalMonitoringEnabled) {
                unregisterLocationUpdatesLocked()
            }
            // Only one sampler loop ever starts. It re-reads `samplingIntervalMillis` each
            // iteration, so a new interval takes effect after the current delay.
            if (!samplerStarted) {
                samplerStarted = true
                // Samples the latest fix once per sampling interval.
                scope.launch {
                    while (true) {
                        captureCurrentSample()
                        delay(samplingIntervalMillis)
                    }
                }
            }
        }
        // Nothing else starts the catch-up: it runs once recording with estimation is on, so it
        // shares the licence gate of `enabled`.
        if (recordingEnabled && stationEstimationEnabled) catchUpUnsolvedStations(appContext)
    }

    /**
     * Entering replay only drops buffered neighbor signals. Leaving replay drops all live radio
     * pairing state, so radio seen before replay is never paired with new fixes.
     */
    fun setReplayActive(active: Boolean) {
        // Written before taking the lock so the sampler and `updateRadio` stop at their early
        // checks as soon as possible.
        replayActive = active
        if (active) {
            synchronized(lock) { pendingNeighborScanSignals.clear() }
        }
        if (!active) {
            synchronized(lock) {
                lastServingSignatures.clear()
                pendingServingChanges.clear()
                timingAdvanceChangedAt.clear()
                lastStaleRsrpAssists.clear()
                pendingNeighborScanSignals.clear()
                deferredStationObservations.clear()
                liveTaCircleStation = null
                _liveTaCircleObservations.value = emptyList()
            }
        }
    }

    /**
     * Resets every in-memory flow and pairing structure. Persistent stores, pending solves, clear
     * times, settings and the location listener are left untouched.
     */
    fun beginLiveMapSession() {
        synchronized(lock) {
            replayActive = false
            latestLocation = null
            latestUsableGpsFixMillis = null
            latestMapRadio = null
            latestRadio = null
            _latest.value = null
            _samples.value = emptyList()
            _stationEstimationObservations.value = emptyList()
            _networkPreviewLocation.value = null
            _gpsFallbackActive.value = false
            gpsDegradedSinceMillis = null
            lastServingSignatures.clear()
            pendingServingChanges.clear()
            timingAdvanceChangedAt.clear()
            lastStaleRsrpAssists.clear()
            pendingNeighborScanSignals.clear()
            deferredStationObservations.clear()
            liveTaCircleStation = null
            _liveTaCircleObservations.value = emptyList()
        }
    }

    /**
     * Ending a session performs the same full reset as beginning one.
     */
    fun endLiveMapSession() = beginLiveMapSession()

    /**
     * Forgets everything known about one station. A clear time is recorded so observations
     * captured earlier, but still deferred or queued, are dropped when they reach
     * `commitStationObservation`.
     */
    fun clearStationPositionData(context: Context, plmn: String, enb: Long) {
        val appContext = context.applicationContext
        val key = StationSolveKey(plmn, enb)
        val clearedAt = System.currentTimeMillis()
        synchronized(lock) {
            stationPositionClearThrough[key] = clearedAt
            stationSolveRevisions[key] = (stationSolveRevisions[key] ?: 0L) + 1L
            pendingStationSolves -= key
            // Removing the request mark lets the next request for this station pass regardless of
            // its timestamp.
            requestedStationSolveThrough -= key
            lastNeighborSolveAt -= key
            deferredStationObservations.removeAll { it.observation.plmn == plmn && it.observation.enb == enb }
            _stationEstimationObservations.value = _stationEstimationObservations.value
                .filterNot { it.plmn == plmn && it.enb == enb }
            _liveTaCircleObservations.value = _liveTaCircleObservations.value
                .filterNot { it.plmn == plmn && it.enb == enb }
            if (liveTaCircleStation == key) liveTaCircleStation = null
        }
        // Persistent stores are cleared outside the lock, after in-memory state.
        StationTaHistoryStore.clearStation(appContext, plmn, enb)
        StationNeighborHistoryStore.clearKnownStation(appContext, plmn, enb)
        ReplayHistoryStore.clearStationEstimationObservations(appContext, plmn, enb)
    }

    /**
     * Launches the historical catch-up at most once, and only when estimation is enabled.
     */
    fun catchUpUnsolvedStations(context: Context) {
        val shouldCatchUp = synchronized(lock) {
            // Catch-up runs at most once for the life of this object, unless a run fails: the
            // catch-up body then resets historicalCatchUpStarted so it can start again.
            if (historicalCatchUpStarted || !stationEstimationEnabled) {
                false
            } else {
                historicalCatchUpStarted = true
                true
            }
        }
        if (!shouldCatchUp) return
        val appContext = context.applicationContext
        scope.launch { this.catchUpUnsolvedStations(appContext) }
    }

    /**
     * Handles each radio snapshot. Every snapshot updates the map radio. Valid LTE snapshots then
     * update the serving signature and queue timing-advance changes for pairing with the next GPS
     * samples.
     */
    internal fun updateRadio(snapshot: NetworkSnapshot, subscriptionId: Int?) {
        val now = System.currentTimeMillis()
        latestMapRadio = RadioContext(snapshot, subscriptionId, now)
        // An invalid identity discards per-subscription state, so the next valid signature is
        // treated as the first one (previous is null).
        if (snapshot.isEnbIdentityTemporarilyInvalid) {
            latestRadio = null
            synchronized(lock) {
                lastServingSignatures.remove(subscriptionId)
                pendingServingChanges.remove(subscriptionId)
                timingAdvanceChangedAt.remove(subscriptionId)
                lastStaleRsrpAssists.remove(subscriptionId)
            }
            return
        }
        latestRadio = RadioContext(snapshot, subscriptionId, now)
        // `latestRadio` is still refreshed while replaying or not recording. Only signature
        // tracking stops.
        if (replayActive || !recordingEnabled || !stationEstimationEnabled) return
        val signature = servingSignature(snapshot) ?: return
        synchronized(lock) {
            val changedAt = System.currentTimeMillis()
            val rsrpSupport = rsrpSupportFor(snapshot, signature.enb)
            val previous = lastServingSignatures[subscriptionId]
            // A contradictory transition is skipped without updating the last signature, so the
            // next snapshot is compared with the older, consistent one. Expired queued changes are
            // pruned meanwhile.
            if (!isServingTransitionConsistent(previous, signature)) {
                pruneExpiredPendingServingChangesLocked(subscriptionId, changedAt)
                lastStaleRsrpAssists.remove(subscriptionId)
                return
            }
            // Also taken for the first signature, where previous is null. With two or more stored
            // observations, a re-solve is requested through the newest stored time, so repeated
            // hand-ins to an unchanged station are ignored by `requestStationReSolve`.
            if (previous?.enb != signature.enb) {
                val stationKey = StationSolveKey(signature.plmn, signature.enb)
                if (liveTaCircleStation != stationKey) {
                    liveTaCircleStation = stationKey
                    _liveTaCircleObservations.value = emptyList()
                }
                applicationContext?.let { appContext ->
                    val existing = StationTaHistoryStore.observations.value
                        .filter { it.plmn == signature.plmn && it.enb == signature.enb }
                    if (existing.size >= 2) {
                        requestStationReSolve(
                            appContext,
                            StationSolveKey(signature.plmn, signature.enb),
                            existing.maxOf { it.capturedAtMillis },
                        )
                    }
                }
            }
            // An identical signature needs no further work.
            if (previous == signature) return
            // A change counts only when the new TA is present and a previous signature exists. For
            // example, 3 to 4 counts and -1 to 5 counts, but 5 to -1 does not.
            val taChanged = signature.timingAdvance >= 0 &&
                previous != null &&
                previous.timingAdvance != signature.timingAdvance
            // A new eNB also restarts the TA clock, so stale-RSRP assists for the new cell wait
            // the full 12 s.
            if (taChanged || previous?.enb != signature.enb) timingAdvanceChangedAt[subscriptionId] = changedAt
            // When a change is enqueued, the timestamp was just set, so its age is 0.
            val ageMillis = (changedAt - (timingAdvanceChangedAt[subscriptionId] ?: changedAt))
                .coerceAtLeast(0L)
            lastServingSignatures[subscriptionId] = signature
            // Only TA changes are queued. The first signature of a subscription never is.
            if (taChanged) {
                enqueuePendingServingChangeLocked(
                    PendingServingChange(changedAt, subscriptionId, signature, rsrpSupport, true, ageMillis),
                )
            }
        }
    }

    /**
     * Wall-clock time, not the fix's own time, of the last fix that passed `isUsableMapLocation`.
     */
    @Volatile internal var latestUsableGpsFixMillis: Long? = null

    /**
     * The age must lie in 0..15,000 ms, so a fix time ahead of `nowMillis` returns false. For
     * example, a fix at 100,000 checked at 112,000 gives true, and checked at 116,000 gives false.
     */
    fun hasUsableGpsSignal(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val fixMillis = latestUsableGpsFixMillis ?: return false
        return (nowMillis - fixMillis) in 0..MAX_GPS_SIGNAL_AGE_MILLIS
    }

    /**
     * Caller must hold `lock`. One listener is registered for both GPS and network providers with
     * 0 m minimum distance on the main looper. Each provider's failure is swallowed separately, so
     * one missing provider does not block the other.
     */
    @SuppressLint("MissingPermission")
    private fun registerLocationUpdatesLocked(context: Context) {
        // Returns without setting `listener`, so the next `configure` call tries to register
        // again.
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        locationManager = manager
        // Drops any fix from before registration so the sampler does not record it.
        if (recordingEnabled) latestLocation = null
        val updateListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Branch order matters: a usable GPS fix wins, any other GPS fix marks
                // degradation, and a network fix only updates the preview while no usable GPS
                // signal existed in the last 15 s.
                when {
                    isUsableMapLocation(location) -> {
                        latestUsableGpsFixMillis = System.currentTimeMillis()
                        gpsDegradedSinceMillis = null
                        _gpsFallbackActive.value = false
                        _networkPreviewLocation.value = null
                        latestLocation = location
                    }
                    location.provider == LocationManager.GPS_PROVIDER -> markGpsDegraded()
                    isUsableNetworkPreviewLocation(location) && !hasUsableGpsSignal() ->
                        _networkPreviewLocation.value = NetworkMapPreviewLocation(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            accuracyMeters = location.accuracy.takeIf { location.hasAccuracy() },
                            capturedAtMillis = location.time,
                        )
                }
            }
        }
        // Stored before the provider requests, so `unregisterLocationUpdatesLocked` can remove it
        // even when one request failed.
        listener = updateListener
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
        )
        providers.forEach { provider ->
            runCatching {
                manager.requestLocationUpdates(provider, samplingIntervalMillis, 0f, updateListener, android.os.Looper.getMainLooper())
            }
        }
    }

    /**
     * Caller must hold `lock`. It does nothing when no listener is registered, and a failed
     * removal still clears both references.
     */
    private fun unregisterLocationUpdatesLocked() {
        val activeListener = listener ?: return
        runCatching { locationManager?.removeUpdates(activeListener) }
        listener = null
        locationManager = null
    }

    /**
     * Each degraded GPS fix stops sampling by clearing the fix. Only the first one in a streak
     * starts a grace timer. A usable fix resets the streak, so if GPS degrades at t, recovers at
     * t+4 s and degrades again at t+6 s, the first timer sees t+6 s at t+10 s and does nothing.
     */
    internal fun markGpsDegraded() {
        latestLocation = null
        if (gpsDegradedSinceMillis != null) return
        val now = System.currentTimeMillis()
        gpsDegradedSinceMillis = now
        // Falls back only if GPS stays degraded for the whole grace period.
        scope.launch {
            delay(GPS_FALLBACK_GRACE_MILLIS)
            if (gpsDegradedSinceMillis == now) _gpsFallbackActive.value = true
        }
    }

    /**
     * One sampler tick: build and persist a sample, resolve deferred bounces, then derive
     * estimation observations. It exits early without a usable fix, a context, or while replaying
     * or not recording.
     */
    internal fun captureCurrentSample() {
        if (replayActive || !recordingEnabled) return
        val appContext = applicationContext ?: return
        // Checked again because a fix can age past 15 s between listener callbacks.
        val location = latestLocation?.takeIf(::isUsableMapLocation) ?: return
        val radio = latestMapRadio
        // Without a primary cell, the band, EARFCN, PCI and RSRP fields are null.
        val cell = radio?.snapshot?.cells?.firstOrNull { it.role == CellRole.PRIMARY }
        // Read before `_latest` is replaced, because it is the reference position for bounce
        // detection.
        val previousSample = _latest.value
        val now = System.currentTimeMillis()
        val sample = LocationTrackSample(
            capturedAtMillis = now,
            subscriptionId = radio?.subscriptionId,
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMeters = location.altitude.takeIf { location.hasAltitude() },
            accuracyMeters = location.accuracy.takeIf { location.hasAccuracy() },
            bearingDegrees = location.bearing.takeIf { location.hasBearing() },
            speedKmh = location.speed.takeIf { location.hasSpeed() }?.let { ((it * 3.6f) * 10).roundToInt() / 10f },
            primaryBand = cell?.bandDisplay?.removeSuffix("*")?.takeIf { it.isNotBlank() && it != "-" },
            primaryEarfcn = cell?.raw?.earfcn,
            primaryPci = cell?.raw?.pci,
            primaryRsrp = cell?.raw?.rsrp?.takeIf { it in -140..-44 },
        )
        // Persisted before the in-memory flows are updated.
        ReplayHistoryStore.appendMapSample(appContext, sample)
        synchronized(lock) { _samples.value = (_samples.value + sample).takeLast(MAX_IN_MEMORY_SAMPLES) }
        _latest.value = sample
        // Runs before new observations are derived, so a sample that returns to a pre-jump
        // position lets this tick's observations bypass deferral.
        val returnedToDeferredBounce = resolveDeferredStationObservations(appContext, sample)
        if (stationEstimationEnabled) {
            capturePendingServingChange(appContext, sample, previousSample, returnedToDeferredBounce)
            captureStaleRsrpSupport(appContext, sample, previousSample, returnedToDeferredBounce)
            captureNeighborSignals(appContext, sample)
        }
    }

    /**
     * Records the serving cell as a known cell and stores neighbor evidence for the sample. It
     * needs a map radio from the same subscription captured within 3 s of the sample.
     */
    private fun captureNeighborSignals(context: Context, sample: LocationTrackSample) {
        val radioContext = latestMapRadio ?: return
        if (radioContext.subscriptionId != sample.subscriptionId) return
        if (abs(sample.capturedAtMillis - radioContext.capturedAtMillis) > MAX_NEIGHBOR_RADIO_AGE_MILLIS) return
        // The serving cell is recorded only when its PLMN is known.
        servingSignature(radioContext.snapshot)?.let { signature ->
            signature.plmn?.let { knownPlmn ->
                StationNeighborHistoryStore.appendKnown(context, KnownStationCell(
                    plmn = knownPlmn,
                    enb = signature.enb,
                    earfcn = signature.earfcn,
                    pci = signature.pci,
                    capturedAtMillis = sample.capturedAtMillis,
                    latitude = sample.latitude,
                    longitude = sample.longitude,
                ))
            }
        }
        val accepted = StationNeighborHistoryStore.append(
            context,
            NeighborSignalEvidence.fromSnapshot(radioContext.snapshot, radioContext.subscriptionId, sample),
        )
        if (accepted.isEmpty()) return
        // Accepted signals accumulate and are flushed at most once per 15 s. For example, scans at
        // 0 s flush, a scan at 5 s is buffered, and a scan at 16 s flushes both.
        val toAppend = synchronized(lock) {
            accepted.forEach { pendingNeighborScanSignals[Triple(it.plmn, it.earfcn, it.pci)] = it }
            val last = lastNeighborScanAt
            if (last != Long.MIN_VALUE && sample.capturedAtMillis - last < MIN_NEIGHBOR_SCAN_INTERVAL_MILLIS) {
                emptyList()
            } else {
                lastNeighborScanAt = sample.capturedAtMillis
                pendingNeighborScanSignals.values.toList().also { pendingNeighborScanSignals.clear() }
            }
        }
        if (toAppend.isNotEmpty()) scope.launch { scheduleNeighborReSolves(context, toAppend, sample.capturedAtMillis) }
    }

    /**
     * Chooses stations to re-solve from new neighbor signals. Candidates are known cells matching
     * an accepted (PLMN, EARFCN, PCI). A station needs two or more fresh-TA observations and one
     * within 1,200 m of an accepted signal. It is throttled to once per 180 s and blocked while 3
     * solves are pending, with at most 2 per scan.
     */
    internal fun scheduleNeighborReSolves(
        context: Context,
        accepted: List<NeighborSignalObservation>,
        now: Long,
    ) {
        val knownCells = StationNeighborHistoryStore.knownCells() +
            NeighborSignalEvidence.fromStoredStations(StationDatabaseStore.repository(context).stations.value)
        val observationsByStation = StationTaHistoryStore.observations.value.groupBy {
            StationSolveKey(it.plmn, it.enb)
        }
        val acceptedKeys = accepted.map { Triple(it.plmn, it.earfcn, it.pci) }.toSet()
        val candidates = knownCells
            .filter { Triple(it.plmn, it.earfcn, it.pci) in acceptedKeys }
            .map { StationSolveKey(it.plmn, it.enb) }
            .distinct()
            .filter { key ->
                val stationObservations = observationsByStation[key].orEmpty()
                stationObservations.count { it.isTimingAdvanceFresh } >= 2 &&
                    accepted.any { signal -> stationObservations.any { observation ->
                        NeighborSignalEvidence.distanceMeters(signal.latitude, signal.longitude, observation.latitude, observation.longitude) <= MAX_NEIGHBOR_SOLVE_DISTANCE_METERS
                    } }
            }
            .filter { key ->
                synchronized(lock) {
                    // A missing entry maps to the sentinel and is tested explicitly to avoid
                    // overflow in the subtraction.
                    val previous = lastNeighborSolveAt[key] ?: Long.MIN_VALUE
                    (previous == Long.MIN_VALUE || now - previous >= MIN_NEIGHBOR_RESOLVE_INTERVAL_MILLIS) &&
                        pendingStationSolves.size < MAX_PENDING_NEIGHBOR_SOLVES
                }
            }
            .take(MAX_NEIGHBOR_SOLVES_PER_SCAN)
        // Checked again under the lock because other threads may have queued solves since the
        // filter ran. The throttle time is set before the request, even if the request is later
        // ignored as not newer.
        candidates.forEach { key ->
            val allowed = synchronized(lock) {
                if (pendingStationSolves.size >= MAX_PENDING_NEIGHBOR_SOLVES) false else {
                    lastNeighborSolveAt[key] = now
                    true
                }
            }
            if (allowed) requestStationReSolve(context, key, now)
        }
    }

    /**
     * Pairs queued TA changes with this GPS sample. Only changes within the time window are turned
     * into observations, and older ones are discarded.
     */
    private fun capturePendingServingChange(
        context: Context,
        sample: LocationTrackSample,
        previousSample: LocationTrackSample?,
        returnedFromGpsBounce: Boolean,
    ) {
        val captured = synchronized(lock) {
            // `synchronized` is inline, so this `return` leaves the whole function when the
            // subscription has no queue.
            val queue = pendingServingChanges[sample.subscriptionId] ?: return
            // Window is max(3 s, interval + 1 s). For example, a 3 s interval gives 4 s, a 1 s
            // interval gives 3 s, and a 30 s interval gives 31 s.
            val maxSampleAge = maxOf(MIN_GPS_RADIO_DELTA_MILLIS, samplingIntervalMillis + GPS_RADIO_INTERVAL_ALLOWANCE_MILLIS)
            val matching = buildList {
                // The queue is in capture order. Changes inside the window are taken, changes
                // older than the window are dropped, and the first change later than the window
                // stops the scan.
                while (queue.isNotEmpty()) {
                    val change = queue.first
                    when {
                        abs(sample.capturedAtMillis - change.capturedAtMillis) <= maxSampleAge ->
                            add(queue.removeFirst())
                        sample.capturedAtMillis > change.capturedAtMillis + maxSampleAge ->
                            queue.removeFirst()
                        else -> break
                    }
                }
            }
            if (queue.isEmpty()) pendingServingChanges.remove(sample.subscriptionId)
            matching
        }
        captured.forEach { change ->
            if (change.signature.timingAdvance == MISSING_TIMING_ADVANCE) {
                val support = change.rsrpSupport
                val ultraStrongAccurateRsrp = support != null &&
                    isUltraStrongRsrp(support) &&
                    (sample.accuracyMeters ?: Float.MAX_VALUE) <=
                    MAX_RSRP_ASSIST_ACCURACY_METERS
                if (!ultraStrongAccurateRsrp) return@forEach
            }
            // Keeps the radio time and the GPS time separately, so consumers can see the pairing
            // gap.
            val observation = StationEstimationObservation(
                capturedAtMillis = change.capturedAtMillis,
                gpsCapturedAtMillis = sample.capturedAtMillis,
                subscriptionId = change.subscriptionId,
                plmn = change.signature.plmn,
                tac = change.signature.tac,
                enb = change.signature.enb,
                cell = change.signature.cell,
                pci = change.signature.pci,
                earfcn = change.signature.earfcn,
                timingAdvance = change.signature.timingAdvance,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                bearingDegrees = sample.bearingDegrees,
                speedKmh = sample.speedKmh,
                auxiliaryRsrp = change.rsrpSupport?.rsrp,
                auxiliaryRsrpEarfcn = change.rsrpSupport?.earfcn,
                isTimingAdvanceFresh = change.isTimingAdvanceFresh,
                timingAdvanceAgeMillis = change.timingAdvanceAgeMillis,
            )
            appendStationObservation(context, observation, previousSample, returnedFromGpsBounce)
        }
    }

    /**
     * Caller must hold `lock`.
     */
    private fun enqueuePendingServingChangeLocked(change: PendingServingChange) {
        val queue = pendingServingChanges.getOrPut(change.subscriptionId) { ArrayDeque() }
        queue.addLast(change)
        while (queue.size > MAX_PENDING_SERVING_CHANGES) queue.removeFirst()
    }

    /**
     * Caller must hold `lock`. It drops queued changes older than the pairing window relative to
     * `capturedAtMillis`, using the same window formula as `capturePendingServingChange`.
     */
    private fun pruneExpiredPendingServingChangesLocked(
        subscriptionId: Int?,
        capturedAtMillis: Long,
    ) {
        val queue = pendingServingChanges[subscriptionId] ?: return
        val maxSampleAge = maxOf(MIN_GPS_RADIO_DELTA_MILLIS, samplingIntervalMillis + GPS_RADIO_INTERVAL_ALLOWANCE_MILLIS)
        while (
            queue.isNotEmpty() &&
            capturedAtMillis > queue.first.capturedAtMillis + maxSampleAge
        ) {
            queue.removeFirst()
        }
        if (queue.isEmpty()) pendingServingChanges.remove(subscriptionId)
    }

    /**
     * Emits an observation marked as not TA-fresh from the current RSRP when the TA has been
     * stable, rate-limited per subscription by time, movement and RSRP change.
     */
    private fun captureStaleRsrpSupport(
        context: Context,
        sample: LocationTrackSample,
        previousSample: LocationTrackSample?,
        returnedFromGpsBounce: Boolean,
    ) {
        val speedKmh = sample.speedKmh ?: 0f
        val fastLanding = speedKmh >= FAST_STALE_TA_SPEED_KMH
        val maxAccuracyMeters = if (fastLanding) {
            MAX_MAP_ACCURACY_METERS
        } else {
            MAX_RSRP_ASSIST_ACCURACY_METERS
        }
        // A missing accuracy counts as infinitely poor, so it always fails this check.
        if ((sample.accuracyMeters ?: Float.MAX_VALUE) > maxAccuracyMeters) return
        // Null while the eNB identity is temporarily invalid.
        val radio = latestRadio ?: return
        val signature = servingSignature(radio.snapshot) ?: return
        val sampleNow = sample.capturedAtMillis
        // With no recorded TA change, the age is 0, which blocks the path unless the RSRP is
        // reliable.
        val taAgeMillis = synchronized(lock) {
            val changedAt = timingAdvanceChangedAt[radio.subscriptionId] ?: sampleNow
            (sampleNow - changedAt).coerceAtLeast(0L)
        }
        val timingAdvanceAgeMillis = taAgeMillis.coerceAtLeast(0L)
        val minimumRsrpDbm = if (fastLanding) {
            MIN_FAST_STALE_RSRP_DBM
        } else {
            MIN_RSRP_ASSIST_DBM
        }
        // Only cells of the serving eNB are considered. Below the floor for the current speed
        // mode, nothing is emitted.
        val currentRsrp = rsrpSupportFor(radio.snapshot, signature.enb)
            ?.takeIf { it.rsrp >= minimumRsrpDbm }
            ?: return
        // Reliable only with a missing TA, an ultra-strong RSRP and accuracy of 12 m or better.
        // Only then is the 12 s TA age requirement bypassed.
        val rsrpIsReliable = signature.timingAdvance == MISSING_TIMING_ADVANCE &&
            isUltraStrongRsrp(currentRsrp) &&
            (sample.accuracyMeters ?: Float.MAX_VALUE) <=
            MAX_RSRP_ASSIST_ACCURACY_METERS
        // For example, a TA that changed 5 s ago with an unreliable RSRP yields nothing.
        if (!rsrpIsReliable && taAgeMillis < MIN_STALE_TA_AGE_FOR_RSRP_MILLIS) return
        val previousAssist = synchronized(lock) { lastStaleRsrpAssists[radio.subscriptionId] }
        if (previousAssist != null) {
            val movedMeters = approximateDistanceMeters(
                previousAssist.latitude,
                previousAssist.longitude,
                sample.latitude,
                sample.longitude,
            )
            val rsrpChangedEnough = abs(previousAssist.rsrp - currentRsrp.rsrp) >= if (fastLanding) {
                MIN_FAST_STALE_RSRP_CHANGE_DB
            } else {
                MIN_RSRP_CHANGE_DB
            }
            val intervalMillis = if (fastLanding) {
                MIN_FAST_STALE_RSRP_INTERVAL_MILLIS
            } else {
                MIN_STALE_RSRP_INTERVAL_MILLIS
            }
            val movedMetersThreshold = if (fastLanding) {
                MIN_FAST_STALE_RSRP_MOVEMENT_METERS
            } else {
                MIN_STALE_RSRP_MOVEMENT_METERS
            }
            // Slow-mode example: a previous assist 15 s ago and a 20 m move. A change from -84 to
            // -80 dBm (4 dB) is emitted; a change from -84 to -82 dBm (2 dB) is skipped. Too
            // little time always skips.
            if (sampleNow - previousAssist.capturedAtMillis < intervalMillis ||
                (movedMeters < movedMetersThreshold && !rsrpChangedEnough)
            ) {
                return
            }
        }
        val observation = StationEstimationObservation(
            capturedAtMillis = sampleNow,
            gpsCapturedAtMillis = sampleNow,
            subscriptionId = radio.subscriptionId,
            plmn = signature.plmn,
            tac = signature.tac,
            enb = signature.enb,
            cell = signature.cell,
            pci = signature.pci,
            earfcn = signature.earfcn,
            timingAdvance = signature.timingAdvance,
            latitude = sample.latitude,
            longitude = sample.longitude,
            accuracyMeters = sample.accuracyMeters,
            bearingDegrees = sample.bearingDegrees,
            speedKmh = sample.speedKmh,
            auxiliaryRsrp = currentRsrp.rsrp,
            auxiliaryRsrpEarfcn = currentRsrp.earfcn,
            isTimingAdvanceFresh = false,
            timingAdvanceAgeMillis = timingAdvanceAgeMillis,
        )
        synchronized(lock) {
            // Recorded before the append, so the rate limit applies even if the observation is
            // then deferred as a bounce.
            lastStaleRsrpAssists[radio.subscriptionId] = StaleRsrpAssist(
                capturedAtMillis = sampleNow,
                latitude = sample.latitude,
                longitude = sample.longitude,
                rsrp = currentRsrp.rsrp,
            )
        }
        appendStationObservation(context, observation, previousSample, returnedFromGpsBounce)
    }

    /**
     * Defers an observation that looks like a stationary GPS jump. When the current sample came
     * back from a bounce, observations are committed directly.
     */
    private fun appendStationObservation(
        context: Context,
        observation: StationEstimationObservation,
        previousSample: LocationTrackSample?,
        returnedFromGpsBounce: Boolean,
    ) {
        if (
            !returnedFromGpsBounce &&
            previousSample != null &&
            isLikelyStationaryGpsJump(previousSample, observation)
        ) {
            synchronized(lock) {
                deferredStationObservations += DeferredStationObservation(
                    observation = observation,
                    stableSample = previousSample,
                    expiresAtMillis = observation.gpsCapturedAtMillis +
                        GPS_BOUNCE_CONFIRM_WINDOW_MILLIS,
                )
            }
            return
        }
        commitStationObservation(context, observation)
    }

    /**
     * Checks each deferred observation against the new sample. A return within the window discards
     * the observation and reports true. An expired entry is committed. Others wait. Commits happen
     * outside the lock.
     */
    private fun resolveDeferredStationObservations(
        context: Context,
        sample: LocationTrackSample,
    ): Boolean {
        val resolved = mutableListOf<StationEstimationObservation>()
        var shouldRequestReSolve = false
        synchronized(lock) {
            val iterator = deferredStationObservations.iterator()
            while (iterator.hasNext()) {
                val deferred = iterator.next()
                // For example, with a stable sample at P and expiry at 20 s, a slow sample 10 m
                // from P at 15 s counts as a return. A sample 60 m away at 20 s commits the
                // observation.
                val returned = sample.capturedAtMillis <= deferred.expiresAtMillis &&
                    (sample.speedKmh ?: 0f) < MAX_STATIONARY_SPEED_KMH &&
                    approximateDistanceMeters(
                        deferred.stableSample.latitude,
                        deferred.stableSample.longitude,
                        sample.latitude,
                        sample.longitude,
                    ) <= GPS_BOUNCE_RETURN_METERS
                when {
                    returned -> {
                        shouldRequestReSolve = true
                        iterator.remove()
                    }
                    sample.capturedAtMillis >= deferred.expiresAtMillis -> {
                        resolved += deferred.observation
                        iterator.remove()
                    }
                }
            }
        }
        resolved.forEach { commitStationObservation(context, it) }
        return shouldRequestReSolve
    }

    /**
     * Speed comes from the observation, then the previous sample, then 0. The gap must be
     * 1..12,000 ms and the displacement at least 42 m.
     */
    private fun isLikelyStationaryGpsJump(
        previous: LocationTrackSample,
        observation: StationEstimationObservation,
    ): Boolean {
        val speedKmh = observation.speedKmh ?: previous.speedKmh ?: 0f
        if (speedKmh >= MAX_STATIONARY_SPEED_KMH) return false
        val elapsedMillis = observation.gpsCapturedAtMillis - previous.capturedAtMillis
        if (elapsedMillis !in 1..MAX_GPS_BOUNCE_SAMPLE_GAP_MILLIS) return false
        return approximateDistanceMeters(
            previous.latitude,
            previous.longitude,
            observation.latitude,
            observation.longitude,
        ) >= GPS_BOUNCE_JUMP_METERS
    }

    /**
     * Final step for every observation: drop it if it predates the station's clear, persist it to
     * both stores, append it to the in-memory and live-circle flows, then request a re-solve
     * through its capture time.
     */
    private fun commitStationObservation(
        context: Context,
        observation: StationEstimationObservation,
    ) {
        val stationKey = StationSolveKey(observation.plmn, observation.enb)
        val capturedBeforeClear = synchronized(lock) {
            // True when the observation was captured at or before the station's last
            // clear. Such observations are dropped, including ones deferred or queued before the
            // clear.
            observation.capturedAtMillis <= (stationPositionClearThrough[stationKey] ?: Long.MIN_VALUE)
        }
        if (capturedBeforeClear) return
        ReplayHistoryStore.appendStationEstimationObservation(context, observation)
        StationTaHistoryStore.append(context, observation)
        synchronized(lock) {
            _stationEstimationObservations.value =
                (_stationEstimationObservations.value + observation)
                    .takeLast(MAX_IN_MEMORY_SAMPLES)
        }
        appendLiveTaCircleObservation(observation)
        requestStationReSolve(context.applicationContext, stationKey, observation.capturedAtMillis)
    }

    /**
     * Only fresh TA values in 0..25 for the station currently tracked as live are shown. Other
     * observations are ignored.
     */
    private fun appendLiveTaCircleObservation(observation: StationEstimationObservation) {
        if (
            !observation.isTimingAdvanceFresh ||
            observation.timingAdvance !in 0..MAX_ESTIMATION_TIMING_ADVANCE
        ) {
            return
        }
        synchronized(lock) {
            val stationKey = liveTaCircleStation
            if (
                stationKey == null ||
                stationKey.enb != observation.enb ||
                stationKey.plmn != observation.plmn
            ) {
                return
            }
            _liveTaCircleObservations.value =
                (_liveTaCircleObservations.value + observation)
                    .takeLast(MAX_LIVE_TA_CIRCLE_OBSERVATIONS)
        }
    }

    /**
     * Queues a station for re-solving through `capturedThrough`. Non-positive eNBs and requests
     * not newer than the last one are ignored. A worker is launched only when none is marked
     * running.
     */
    internal fun requestStationReSolve(
        context: Context,
        stationKey: StationSolveKey,
        capturedThrough: Long,
    ) {
        if (stationKey.enb <= 0L) return
        synchronized(lock) {
            val previousRequest = requestedStationSolveThrough[stationKey] ?: Long.MIN_VALUE
            if (previousRequest >= capturedThrough) return
            requestedStationSolveThrough[stationKey] = capturedThrough
            pendingStationSolves -= stationKey
            pendingStationSolves += stationKey
            if (stationSolveWorkerRunning) return
            stationSolveWorkerRunning = true
        }
        // Drains the pending queue one station at a time until it is empty.
        scope.launch { stationReSolveWorker(context) }
    }

    /**
     * Returns null unless the snapshot is LTE with a valid identity, a primary cell the resolver
     * accepts, a PCI in 0..503 and an EARFCN of 0 or more. A TA outside 0..25 becomes the sentinel
     * rather than rejecting the cell.
     */
    private fun servingSignature(snapshot: NetworkSnapshot): ServingSignature? {
        if (snapshot.rat != RadioAccessTechnology.LTE) return null
        if (snapshot.isEnbIdentityTemporarilyInvalid) return null
        val primary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return null
        val raw = primary.raw
        val station = StationResolver.from(primary, snapshot.carrier) ?: return null
        val pci = raw.pci.takeIf { it in 0..503 } ?: return null
        val earfcn = raw.earfcn.takeIf { it >= 0 } ?: return null
        val timingAdvance = raw.timingAdvance?.takeIf { it in 0..MAX_ESTIMATION_TIMING_ADVANCE } ?: MISSING_TIMING_ADVANCE
        return ServingSignature(snapshot.plmn, station.tac, station.enb, station.cell, pci, earfcn, timingAdvance)
    }

    /**
     * Rules: a different eNB must come with a different PCI. On the same eNB, a different PCI must
     * come with a different cell id. Anything else is accepted.
     */
    private fun isServingTransitionConsistent(
        previous: ServingSignature?,
        current: ServingSignature,
    ): Boolean {
        if (previous == null) return true
        // A genuine eNB change also changes PCI, so equal PCI with a
        // different eNB is contradictory Android LTE state.
        // Different PCIs with the same cell identity are likewise contradictory.
        return if (previous.enb != current.enb) {
            previous.pci != current.pci
        } else if (previous.pci != current.pci) {
            previous.cell != current.cell
        } else {
            true
        }
    }

    /**
     * Considers every non-neighbor cell on the target eNB, with RSRP in -140..-44 and a valid
     * EARFCN, and keeps the strongest.
     */
    private fun rsrpSupportFor(snapshot: NetworkSnapshot, targetEnb: Long): RsrpSupport? =
        snapshot.cells.asSequence()
            .filter { it.role != CellRole.NEIGHBOR }
            .mapNotNull { cell ->
                val raw = cell.raw
                val cellEnb = StationResolver.from(cell, snapshot.carrier)?.enb
                val rsrp = raw.rsrp?.takeIf { it in -140..-44 && raw.earfcn >= 0 } ?: return@mapNotNull null
                if (cellEnb == targetEnb) RsrpSupport(rsrp, raw.earfcn) else null
            }
            .maxByOrNull { it.rsrp }

    /**
     * The threshold depends on the EARFCN range and the comparison is strict. For example, EARFCN
     * 3500 needs above -55, so -55 fails and -54 passes. Unlisted EARFCNs need above -60.
     */
    private fun isUltraStrongRsrp(support: RsrpSupport): Boolean {
        val threshold = when (support.earfcn) {
            in 3450..3799, in 9210..9659 -> -55
            in 2750..3449, in 37750..38249, in 39650..41589 -> -65
            else -> -60
        }
        return support.rsrp > threshold
    }

    /**
     * Flat-earth approximation using 110,540 m per degree of latitude and 111,320 m times cos(mean
     * latitude) per degree of longitude. For example, 0.0001 degrees north is about 11.05 m. It is
     * meant for short distances.
     */
    private fun approximateDistanceMeters(
        firstLatitude: Double,
        firstLongitude: Double,
        secondLatitude: Double,
        secondLongitude: Double,
    ): Double {
        val averageLatitude = (firstLatitude + secondLatitude) / 2.0
        val meanRadians = Math.toRadians(averageLatitude)
        val northMeters = (secondLatitude - firstLatitude) * 110_540.0
        val eastMeters = (secondLongitude - firstLongitude) *
            111_320.0 * kotlin.math.cos(meanRadians)
        return kotlin.math.hypot(eastMeters, northMeters)
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Only GPS fixes with a reported accuracy of 30 m or better and a fix time within 15 s of the
     * wall clock qualify.
     */
    internal fun isUsableMapLocation(location: Location): Boolean =
        location.provider == LocationManager.GPS_PROVIDER &&
            location.hasAccuracy() &&
            location.accuracy <= MAX_MAP_ACCURACY_METERS &&
            location.time >= System.currentTimeMillis() - MAX_LAST_KNOWN_AGE_MILLIS

    /**
     * Latitude is limited to the Web Mercator range. A missing accuracy is accepted, but a
     * reported one must be 10 km or better.
     */
    internal fun isUsableNetworkPreviewLocation(location: Location): Boolean =
        location.provider == LocationManager.NETWORK_PROVIDER &&
            location.latitude in -85.05112878..85.05112878 &&
            location.longitude in -180.0..180.0 &&
            (!location.hasAccuracy() || location.accuracy <= MAX_NETWORK_PREVIEW_ACCURACY_METERS) &&
            location.time >= System.currentTimeMillis() - MAX_LAST_KNOWN_AGE_MILLIS

    private const val MIN_NEIGHBOR_SCAN_INTERVAL_MILLIS = 15_000L
    private const val MIN_NEIGHBOR_RESOLVE_INTERVAL_MILLIS = 180_000L
    private const val MAX_NEIGHBOR_SOLVE_DISTANCE_METERS = 1_200.0
    /**
     * Maximum gap between the map radio snapshot and the sample for neighbor capture.
     */
    private const val MAX_NEIGHBOR_RADIO_AGE_MILLIS = 3_000L
    private const val MAX_NEIGHBOR_SOLVES_PER_SCAN = 2
    /**
     * Shared limit on pending solves for the neighbor path, checked both in the filter and again
     * before each request.
     */
    private const val MAX_PENDING_NEIGHBOR_SOLVES = 3
    /**
     * With the allowance below, this forms the pairing window max(3 s, interval + 1 s).
     */
    private const val MIN_GPS_RADIO_DELTA_MILLIS = 3_000L
    private const val GPS_RADIO_INTERVAL_ALLOWANCE_MILLIS = 1_000L
    /**
     * Upper bound of accepted timing advance, used both in `servingSignature` and for live
     * circles.
     */
    private const val MAX_ESTIMATION_TIMING_ADVANCE = 25

}
