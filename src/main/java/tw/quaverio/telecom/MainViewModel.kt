/*
 * Drives the live radio display and the replay viewer from one AppUiState flow. A live read starts
 * in refresh, which runs only one IO read at a time. That read picks the SIM to show, smooths the
 * fresh snapshot and works out an RRC status. It then publishes a new state and feeds events,
 * alerts, sounds, replay history and the station database. Replay actions change the same state
 * under replayStateLock, and a generation counter lets an outdated station solve drop its result.
 * A sampling loop turns traffic counters into a per-second speed chart, and TCP pings and FTP
 * speed tests run as cancellable jobs that Wi-Fi and replay stop.
 */
package tw.quaverio.telecom

import android.app.Application
import android.content.ContentResolver
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.Uri
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedReader
import java.io.File
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val NETWORK_SPEED_IDLE_MILLIS = 2_500L

/**
 * Holds live-network state, replay state and the background jobs for RRC pings and continuous
 * speed tests. Replay and a Wi-Fi default network both turn off the live probes.
 *
 * All replay state changes read _state.value, copy it and write it back inside replayStateLock, so
 * concurrent calls cannot overwrite each other's update.
 */
class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Name of the default network's link interface. refreshTrafficInterfaceName writes it from the
     * network callback, and the speed sampler reads it on IO. It is null when there is no manager,
     * no active network or the lookup threw.
     */
    @Volatile
    private var activeTrafficInterfaceName: String? = null
    /**
     * Each start cancels the job held here before storing the new one, so only the latest launched
     * download test is kept; the upload field below works the same way.
     */
    private var continuousDownloadSpeedTestJob: Job? = null
    private var continuousUploadSpeedTestJob: Job? = null

    @Volatile
    internal var debugReportRequested = false

    /**
     * Cleared whenever comparisons must start over: at a fresh session, at a SIM switch and at the
     * end of a replay.
     */
    @Volatile
    private var previousSnapshot: NetworkSnapshot? = null

    /**
     * While true, refresh, measureRrcPing, startRrcKeepAlive, configureContinuousSpeedTests and
     * refreshOtherSubscriptions all skip live work. endReplay is the path here that sets it back
     * to false, besides beginFreshUiSession.
     */
    @Volatile
    internal var replayActive = false
    /**
     * History-loading job launched by startReplay; beginFreshUiSession cancels it.
     */
    private var replayPreparationJob: Job? = null

    /**
     * Set by startReplay while the history loads; it blocks refresh and a second startReplay the
     * same way replayActive does, and beginFreshUiSession clears it.
     */
    @Volatile
    internal var replayPreparing = false
    /**
     * Increased on every new station solve, at endReplay and at a fresh session, always under
     * replayStateLock. A running solve publishes progress or a result only while its token still
     * equals this value, so increasing it silences any older solve.
     */
    internal var replayStationSolveGeneration = 0L
    private var replayStationSolveJob: Job? = null

    /**
     * The SIM the user picked; null means follow the default data SIM. refreshOnce overwrites it
     * with the resolved id once that SIM is no longer active, and refreshLive starts another read
     * if it changed while a read was running.
     */
    @Volatile
    private var requestedSubscriptionId: Int? = null
    /**
     * Held so measureRrcPing can refuse to start a second ping while one is active and
     * clearRrcPing can cancel it.
     */
    private var rrcPingJob: Job? = null

    /**
     * When true, the next live frame only primes the alert evaluator and plays no alert or sound,
     * and the flag is then cleared. beginFreshUiSession and endReplay set it, so the first frame
     * after them is not compared with an old baseline.
     */
    @Volatile
    private var suppressNextLiveSideEffects = false
    /**
     * compareAndSet on these two flags lets the startup check run once and the announcement be
     * handed out once per view model, even under concurrent calls.
     */
    private val startupRemoteCheckStarted = AtomicBoolean(false)
    private val startupAnnouncementConsumed = AtomicBoolean(false)
    private val _startupRemoteCheck = MutableStateFlow(StartupRemoteCheckState())
    internal val startupRemoteCheck: StateFlow<StartupRemoteCheckState> =
        _startupRemoteCheck.asStateFlow()
    /**
     * Reader for the displayed SIM; onCleared closes it together with the per-SIM readers in
     * databaseReaders.
     */
    internal val reader = TelephonyReader(application)
    private val settingsRepository = AppSettingsRepository(application)
    private val eventLogRepository = NetworkEventStore.repository(application)
    internal val stationDatabaseRepository = StationDatabaseStore.repository(application)
    /**
     * The alert, event and sound evaluators keep state between frames, which is why
     * beginFreshUiSession and endReplay reset all of them together.
     */
    private val foregroundAlertEvaluator = NetworkAlertEvaluator()
    private val foregroundAlertNotifier = NetworkAlertNotifier(application)
    private val visibleEventEvaluator = NetworkEventStore.evaluator
    /**
     * Two-stage sound pipeline: the event evaluator turns a frame into data events, and the sound
     * evaluator picks sounds from those events and the current settings.
     */
    internal val dataSoundEventEvaluator = NetworkEventEvaluator()
    internal val dataSoundEvaluator = NetworkSoundEvaluator()
    internal val foregroundSoundPlayer = NetworkSoundPlayer(application)
    /**
     * Lets refresh run only one live read at a time; a call made while it is set is dropped, not
     * queued, and refreshLive clears it in its finally block.
     */
    private val refreshInProgress = AtomicBoolean(false)
    /**
     * Held while the background read of the other SIMs runs, so a second pass is skipped instead
     * of overlapping with it.
     */
    internal val databaseRefreshInProgress = AtomicBoolean(false)
    private var coldStartSplashConsumed = false

    /** Events are appended to the log only while this is true. */
    @Volatile
    private var licenseAllowsWrites = false
    /**
     * Per-subscription readers keyed by subscription id. refreshOnce closes and removes the ones
     * whose id is no longer active, and onCleared closes the rest.
     */
    internal val databaseReaders = ConcurrentHashMap<Int, TelephonyReader>()
    /**
     * Also guards the solve job, the solve generation and the replay flags; replayStationSolve
     * takes it before every write of progress or a result.
     */
    internal val replayStateLock = Any()
    /**
     * For each neighbor cell, the last RSRP and RSRQ and how many reads in a row they repeated.
     * hideStaleNeighbors keeps only the keys seen in the latest frame.
     */
    private val neighborSignalHistory: MutableMap<NeighborSignalKey, NeighborSignalSample> =
        mutableMapOf()
    /**
     * LteMetricHold per SIM and LTE cell identity, used by retainBrieflyUnavailableLteMetrics and
     * pruned to the cells in the latest frame.
     */
    private val lteMetricHoldHistory: MutableMap<LteMetricHoldKey, LteMetricHold> =
        mutableMapOf()
    /**
     * Last resolved RRC status per SIM; resolveRrcStatus reads it as the previous status for the
     * next frame.
     */
    private val rrcStatusBySubscription = ConcurrentHashMap<Int, RrcDisplayStatus>()
    /**
     * Per SIM, whether a nonzero timing advance has ever been seen and how many zero or unknown
     * readings came in a row before that.
     */
    private val taReportingBySubscription = ConcurrentHashMap<Int, TaReportingEvidence>()
    /**
     * Consecutive reads per SIM that settleRrcIdleStatus has counted as idle-looking. Every branch
     * of resolveRrcStatus that decides the status outright removes the entry, which restarts the
     * count.
     */
    private val rrcIdleObservationsBySubscription = ConcurrentHashMap<Int, Int>()

    /**
     * Kept internal so replayStationSolve can write progress and results into the replay part of
     * the state.
     */
    internal val _state = MutableStateFlow(AppUiState())
    internal val state: StateFlow<AppUiState> = _state.asStateFlow()

    internal val settings: StateFlow<AppSettings> = settingsRepository.settings

    val events: StateFlow<List<NetworkEvent>> = eventLogRepository.events

    val databaseStations: StateFlow<List<StoredStation>> =
        stationDatabaseRepository.stations

    /**
     * Holds at most the 60 newest one-second samples and is reset to empty whenever the traffic
     * counter source changes.
     */
    private val _networkSpeed = MutableStateFlow(NetworkSpeedUiState())
    val networkSpeed: StateFlow<NetworkSpeedUiState> = _networkSpeed.asStateFlow()

    /**
     * Latest TCP connect time in ms, -1 (TCP_PING_FAILED) when the connect failed, or null after
     * clearRrcPing.
     */
    private val _rrcPingMs = MutableStateFlow<Int?>(null)
    val rrcPingMs: StateFlow<Int?> = _rrcPingMs.asStateFlow()

    private val _pingAddressVerification =
        MutableStateFlow(PingAddressVerificationState())
    val pingAddressVerification: StateFlow<PingAddressVerificationState> =
        _pingAddressVerification.asStateFlow()

    /**
     * Only startRrcKeepAlive sets this to true. stopRrcKeepAlive and startImportedReplay set it
     * back to false.
     */
    private val _rrcKeepAliveActive = MutableStateFlow(false)
    val rrcKeepAliveActive: StateFlow<Boolean> = _rrcKeepAliveActive.asStateFlow()
    /**
     * May be null; every use below handles null by treating the device as not on Wi-Fi or as
     * having no interface name.
     */
    private val connectivityManager =
        application.getSystemService(ConnectivityManager::class.java)
    /**
     * Must stay declared after connectivityManager, because property initializers run in order and
     * this one calls currentWifiDefaultNetwork. Later values come from
     * requestWifiDefaultNetworkRefresh.
     */
    private val _isWifiDefaultNetwork = MutableStateFlow(currentWifiDefaultNetwork())
    val isWifiDefaultNetwork: StateFlow<Boolean> = _isWifiDefaultNetwork.asStateFlow()

    // Any change of the default network may switch the traffic interface and the Wi-Fi state.
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        // refreshTrafficInterfaceName writes the volatile field right here, while the Wi-Fi check
        // is posted to viewModelScope, so the flow update and the job stops run on the main
        // dispatcher.
        override fun onAvailable(network: Network) {
            refreshTrafficInterfaceName()
            requestWifiDefaultNetworkRefresh()
        }

        override fun onLost(network: Network) {
            refreshTrafficInterfaceName()
            requestWifiDefaultNetworkRefresh()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            refreshTrafficInterfaceName()
            requestWifiDefaultNetworkRefresh()
        }
    }

    /**
     * Database and event-log setup runs on IO so construction doesn't block. The rest runs on the
     * constructing thread: the replay store is set up before beginFreshUiSession resets replay
     * state, and the interface name is read before sampling starts.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            stationDatabaseRepository.initialize()
            // Retention is taken from the settings at launch; later changes reach the log through
            // updateSettings.
            eventLogRepository.initializeRetention(
                settingsRepository.settings.value.eventRetention.days,
            )
        }
        ReplayHistoryStore.initialize(application)
        beginFreshUiSession()
        // Starting on Wi-Fi turns off any saved continuous speed test switches at once instead of
        // waiting for a network callback.
        if (currentWifiDefaultNetwork()) {
            disableContinuousSpeedTestsForWifi()
        }
        refreshTrafficInterfaceName()
        // registerDefaultNetworkCallback can throw; it is wrapped so the view model still works,
        // only without network change updates.
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(defaultNetworkCallback)
        }
        startNetworkSpeedSampling()
    }

    /**
     * Returns onboardingCompletedAtLaunch on the first call and false on every later one. Example:
     * a first call with true gives true, and a second call with true gives false.
     */
    fun consumeColdStartSplash(onboardingCompletedAtLaunch: Boolean): Boolean {
        if (coldStartSplashConsumed) return false
        coldStartSplashConsumed = true
        return onboardingCompletedAtLaunch
    }

    /**
     * Only the first caller launches the IO check. When it finishes, the flow gets a completed
     * state that carries the config, which may be null.
     */
    fun checkStartupRemoteConfigOnce() {
        if (!startupRemoteCheckStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            val config = AppUpdateRepository.checkAtStartup(getApplication<Application>())
            _startupRemoteCheck.value = StartupRemoteCheckState(true, config)
        }
    }

    /**
     * The first call returns the announcement, or null if the check hasn't finished or has none,
     * and marks it consumed. Every later call returns null, even after the check finishes.
     */
    fun consumeStartupAnnouncement(): String? {
        if (!startupAnnouncementConsumed.compareAndSet(false, true)) return null
        return _startupRemoteCheck.value.config?.announcementToShow
    }


    /**
     * Cancels replay preparation and solving, raises the solve generation so an in-flight solve
     * drops its result, resets every evaluator and history, clears RRC and TA tracking and empties
     * the replay state. All of this runs under replayStateLock, so a concurrent replay action sees
     * either the old state or the new one. The map recorder's live session starts after the lock
     * is released.
     */
    fun beginFreshUiSession() {
        synchronized(replayStateLock) {
            NrNsaBandNoticeSession.reset()
            replayPreparationJob?.cancel()
            replayPreparationJob = null
            replayStationSolveJob?.cancel()
            replayStationSolveJob = null
            replayStationSolveGeneration += 1L
            replayPreparing = false
            // The first live frame after this only primes the alert baseline, with no alert or
            // sound.
            suppressNextLiveSideEffects = true
            previousSnapshot = null
            replayActive = false
            visibleEventEvaluator.reset()
            dataSoundEventEvaluator.reset()
            dataSoundEvaluator.reset()
            foregroundAlertEvaluator.reset()
            neighborSignalHistory.clear()
            lteMetricHoldHistory.clear()
            rrcStatusBySubscription.clear()
            taReportingBySubscription.clear()
            rrcIdleObservationsBySubscription.clear()
            _state.value = _state.value.copy(
                replay = ReplayUiState()
            )
        }
        // Called outside the lock, after the replay state has already been reset.
        MapLocationRecorder.beginLiveMapSession()
    }

    /**
     * Reads the settings flow before and after update and compares the two values. Only a changed
     * retention is pushed to the event log, on IO; the comparison uses the value settings.value
     * holds right after update returns.
     */
    internal fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val previous = settings.value
        settingsRepository.update(transform)
        val next = settings.value
        if (previous.eventRetention != next.eventRetention) {
            viewModelScope.launch(Dispatchers.IO) {
                eventLogRepository.setRetention(next.eventRetention.days)
            }
        }
    }

    /**
     * Turning writes off also stops map recording at once while keeping the other map options.
     * Turning them on only flips the flag, so recording resumes on the next
     * configureMapLocationTracking call. The sampling interval is seconds times 1,000, so 5 s
     * gives 5,000 ms.
     */
    fun setLicenseAllowsWrites(allowsWrites: Boolean) {
        licenseAllowsWrites = allowsWrites
        if (!allowsWrites) {
            val currentSettings = settings.value
            MapLocationRecorder.configure(
                context = getApplication<Application>(),
                enabled = false,
                estimateStationPositions = currentSettings.mapStationPositionEstimationEnabled,
                requestedSamplingIntervalMillis = 1_000L * currentSettings.dataRefreshIntervalSeconds,
                monitorGpsSignal = false
            )
        }
    }

    /**
     * Tracking needs writes allowed, location permission, tracking on in settings, and either
     * ALWAYS mode or a visible app. Example: tracking on but the app in the background and not in
     * ALWAYS mode gives false. GPS signal monitoring depends only on the tracking and
     * distant-station settings, not on permission or visibility.
     */
    fun configureMapLocationTracking(locationAllowed: Boolean, appIsVisible: Boolean) {
        val currentSettings = settings.value
        val trackingEnabled = licenseAllowsWrites &&
            locationAllowed &&
            currentSettings.mapLocationTrackingEnabled &&
            (
                currentSettings.mapLocationTrackingMode == MapLocationTrackingMode.ALWAYS ||
                    appIsVisible
                )
        MapLocationRecorder.configure(
            context = getApplication<Application>(),
            enabled = trackingEnabled,
            estimateStationPositions = currentSettings.mapStationPositionEstimationEnabled,
            requestedSamplingIntervalMillis = 1_000L * currentSettings.dataRefreshIntervalSeconds,
            monitorGpsSignal = currentSettings.mapLocationTrackingEnabled &&
                currentSettings.notifyDistantStation
        )
    }

    /**
     * Skipped during replay and on Wi-Fi, where keep-alive is also stopped, and while a ping is
     * still running. The replay and Wi-Fi checks are repeated inside the job and again after the
     * blocking connect, because either may change in that time. A result that arrives after such a
     * change is dropped.
     */
    fun measureRrcPing() {
        if (replayActive) return
        if (currentWifiDefaultNetwork()) {
            stopRrcKeepAlive()
            return
        }
        if (rrcPingJob?.isActive == true) return
        rrcPingJob = viewModelScope.launch(Dispatchers.IO) {
            if (replayActive || currentWifiDefaultNetwork()) {
                if (currentWifiDefaultNetwork()) stopRrcKeepAlive()
                return@launch
            }
            // Falls back to a public DNS resolver when no custom address is in use
            val endpoint = settingsRepository
                .settings
                .value
                .takeIf { it.useCustomRrcPingAddress }
                ?.customRrcPingAddress
                ?: "8.8.8.8"
            // Blocks this IO thread for up to NETWORK_TIMEOUT_MILLIS (10 s) when the endpoint
            // doesn't answer.
            val reachabilityMs = measureTcp53Reachability(endpoint)
            if (replayActive || currentWifiDefaultNetwork()) {
                if (currentWifiDefaultNetwork()) stopRrcKeepAlive()
                return@launch
            }
            _rrcPingMs.value = reachabilityMs
        }
    }

    /**
     * Also called by stopRrcKeepAlive and startImportedReplay, so the shown ping disappears
     * whenever keep-alive ends.
     */
    fun clearRrcPing() {
        rrcPingJob?.cancel()
        rrcPingJob = null
        _rrcPingMs.value = null
    }

    /**
     * The address is trimmed and must contain only digits, dots and colons, so a host name is
     * refused without any network call. It is saved only when a TCP connect to port 53 succeeds,
     * and a failure leaves the current setting as it is. The messages shown to the user are in
     * Traditional Chinese.
     */
    fun verifyAndSaveCustomRrcPingAddress(address: String) {
        val endpoint = address.trim()
        if (!isLiteralIpAddress(endpoint)) {
            _pingAddressVerification.value = PingAddressVerificationState(
                resultMessage = "請輸入有效的 IP 位址。",
                wasSuccessful = false
            )
            return
        }
        // The testing state is shown first. The final result then replaces it whether the test
        // passed or failed.
        viewModelScope.launch(Dispatchers.IO) {
            _pingAddressVerification.value = PingAddressVerificationState(isTesting = true)
            val latency = measureTcp53Reachability(endpoint)
            if (latency >= 0) {
                settingsRepository.update { it.copy(customRrcPingAddress = endpoint) }
                _pingAddressVerification.value = PingAddressVerificationState(
                    resultMessage = "測試成功（$latency ms），已套用。",
                    wasSuccessful = true
                )
            } else {
                _pingAddressVerification.value = PingAddressVerificationState(
                    resultMessage = "測試失敗，未修改目前設定。",
                    wasSuccessful = false
                )
            }
        }
    }

    /**
     * Replay or Wi-Fi stops both tests whatever the flags say. Otherwise each direction is started
     * or stopped on its own. A start always cancels and relaunches, so calling this again with a
     * new limit or duration restarts a test that is already running.
     */
    fun configureContinuousSpeedTests(
        downloadEnabled: Boolean,
        downloadRateLimit: SpeedTestRateLimit,
        downloadDurationMinutes: Int,
        uploadEnabled: Boolean,
        uploadRateLimit: SpeedTestRateLimit,
        uploadDurationMinutes: Int
    ) {
        if (replayActive || currentWifiDefaultNetwork()) {
            stopContinuousSpeedTests()
            return
        }
        if (downloadEnabled) {
            startContinuousDownloadSpeedTest(downloadDurationMinutes, downloadRateLimit)
        } else {
            stopContinuousDownloadSpeedTest()
        }
        if (uploadEnabled) {
            startContinuousUploadSpeedTest(uploadDurationMinutes, uploadRateLimit)
        } else {
            stopContinuousUploadSpeedTest()
        }
    }

    fun stopContinuousSpeedTests() {
        stopContinuousDownloadSpeedTest()
        stopContinuousUploadSpeedTest()
    }

    /**
     * The launched coroutine's own scope is handed to continuousDownloadSpeedTest, so cancelling
     * the stored job cancels that work.
     */
    private fun startContinuousDownloadSpeedTest(durationMinutes: Int, rateLimit: SpeedTestRateLimit) {
        continuousDownloadSpeedTestJob?.cancel()
        continuousDownloadSpeedTestJob = viewModelScope.launch(Dispatchers.IO) {
            continuousDownloadSpeedTest(this, durationMinutes, rateLimit)
        }
    }

    private fun stopContinuousDownloadSpeedTest() {
        continuousDownloadSpeedTestJob?.cancel()
        continuousDownloadSpeedTestJob = null
    }

    private fun startContinuousUploadSpeedTest(durationMinutes: Int, rateLimit: SpeedTestRateLimit) {
        continuousUploadSpeedTestJob?.cancel()
        continuousUploadSpeedTestJob = viewModelScope.launch(Dispatchers.IO) {
            continuousUploadSpeedTest(this, durationMinutes, rateLimit)
        }
    }

    private fun stopContinuousUploadSpeedTest() {
        continuousUploadSpeedTestJob?.cancel()
        continuousUploadSpeedTestJob = null
    }

    /**
     * Writes settings only when at least one switch is on, so repeated Wi-Fi callbacks don't cause
     * repeated settings writes.
     */
    private fun disableContinuousSpeedTestsForWifi() {
        val currentSettings = settingsRepository.settings.value
        if (
            !currentSettings.continuousDownloadSpeedTestEnabled &&
            !currentSettings.continuousUploadSpeedTestEnabled
        ) return
        settingsRepository.update { currentSettings ->
            currentSettings.copy(
                continuousDownloadSpeedTestEnabled = false,
                continuousUploadSpeedTestEnabled = false
            )
        }
    }

    /**
     * Times a plain TCP connect to port 53 and then closes the socket. Any exception, such as
     * refused, unreachable, timed out or a bad address, gives TCP_PING_FAILED (-1). Example: a
     * connect that finishes 42,300,000 ns after the start gives 42 ms, because integer division
     * drops the fraction.
     */
    private fun measureTcp53Reachability(networkAddress: String): Int {
            val startedAt = System.nanoTime()
            return runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(networkAddress, DNS_PORT), NETWORK_TIMEOUT_MILLIS)
                }
                ((System.nanoTime() - startedAt) / NANOS_PER_MILLISECOND).toInt()
            }.getOrDefault(TCP_PING_FAILED)
    }
    // Uploads a throwaway file over anonymous FTP until told to stop, then deletes it.
    internal suspend fun uploadFtpSpeedTestChunk(
            shouldContinue: () -> Boolean,
            rateLimiter: TransferRateLimiter
        ) {
            // Login and passive-mode setup on the control socket check the reply code at every
            // step. Any unexpected reply throws IllegalStateException from check, which ends the
            // upload with both sockets closed by use.
            Socket().use { control ->
                control.connect(InetSocketAddress(FTP_SPEED_TEST_HOST, FTP_PORT), NETWORK_TIMEOUT_MILLIS)
                control.soTimeout = NETWORK_TIMEOUT_MILLIS
                val controlInput = BufferedReader(control.getInputStream().reader(Charsets.US_ASCII))
                val controlOutput = control.getOutputStream().writer(Charsets.US_ASCII)
                expectFtp(controlInput, setOf(220))
                sendFtpCommand(controlOutput, "USER ${FTP_SPEED_TEST_USER}")
                // 331 asks for the password and 230 means already logged in; either reply is
                // accepted here.
                expectFtp(controlInput, setOf(230, 331))
                sendFtpCommand(controlOutput, "PASS ${FTP_SPEED_TEST_PASSWORD}")
                expectFtp(controlInput, setOf(230))
                // Binary mode, so the bytes stored match the bytes sent.
                sendFtpCommand(controlOutput, "TYPE I")
                expectFtp(controlInput, setOf(200))
                sendFtpCommand(controlOutput, "CWD /uploads")
                expectFtp(controlInput, setOf(250))
                sendFtpCommand(controlOutput, "PASV")
                val passiveAddress = parsePassiveAddress(expectFtp(controlInput, setOf(227)))
                // A random UUID name keeps this upload apart from any other file, and DELE later
                // removes exactly this one.
                val remoteName = "quaverio_speed_${java.util.UUID.randomUUID()}.tmp"
                Socket().use { data ->
                    data.connect(passiveAddress, NETWORK_TIMEOUT_MILLIS)
                    data.soTimeout = NETWORK_TIMEOUT_MILLIS
                    // STOR is sent only after the data connection is open; a 125 or 150 reply
                    // means the server accepted the transfer.
                    sendFtpCommand(controlOutput, "STOR $remoteName")
                    expectFtp(controlInput, setOf(125, 150))
                    data.getOutputStream().use { output ->
                        val block = ByteArray(FTP_UPLOAD_CHUNK_BYTES) { (it and 0xFF).toByte() }
                        // shouldContinue is checked again after the rate limiter's wait, so a stop
                        // request made during the wait sends no further block.
                        while (shouldContinue()) {
                            rateLimiter.awaitNextBlock(block.size)
                            if (shouldContinue()) output.write(block)
                        }
                    }
                    // Closing the data output stream ends the transfer, and the server then
                    // confirms with 226 or 250.
                    expectFtp(controlInput, setOf(226, 250))
                }
                // The cleanup replies are read inside runCatching, so a failed delete or quit
                // doesn't turn a finished upload into an error.
                sendFtpCommand(controlOutput, "DELE $remoteName")
                runCatching { expectFtp(controlInput, setOf(200, 250)) }
                sendFtpCommand(controlOutput, "QUIT")
                runCatching { expectFtp(controlInput, setOf(221)) }
            }
    }
    /**
     * Each command ends in CRLF and is flushed at once, because the writer buffers and the next
     * step waits for the server's reply.
     */
    private fun sendFtpCommand(output: OutputStreamWriter, command: String) {
            output.write(command)
            output.write("\r\n")
            output.flush()
    }
    /**
     * The reply code is the line's first three characters. A non-numeric start gives null, which
     * is in no expected set and fails the check. The reply line is returned so the PASV step can
     * parse it.
     */
    private fun expectFtp(
            input: BufferedReader,
            expectedCodes: Set<Int>
        ): String {
            val line = readFtpResponse(input)
            val code = line.take(3).toIntOrNull()
            check(code in expectedCodes) { "FTP response: $line" }
            return line
    }
    // Multi-line replies ("123-...") end with a line starting with the same code and a space.
    private fun readFtpResponse(input: BufferedReader): String {
            // A null from readLine means the server closed the control connection; error turns
            // that into IllegalStateException.
            val first = input.readLine() ?: error("FTP connection closed")
            val code = first.take(3)
            // Example: "220-Welcome" starts a multi-line reply, lines are read and thrown away
            // until one begins with "220 ", and that last line is returned.
            if (first.length > 3 && first[3] == '-') {
                while (true) {
                    val line = input.readLine() ?: error("FTP connection closed")
                    if (line.startsWith("$code ")) return line
                }
            }
            return first
    }
    // PASV reply carries h1,h2,h3,h4,p1,p2; the port is p1 * 256 + p2.
    private fun parsePassiveAddress(response: String): InetSocketAddress {
            // Only the first parenthesised group of six numbers in the reply is used.
            val match = FTP_PASSIVE_ADDRESS.find(response)
                ?: error("Missing FTP passive endpoint: $response")
            val octets = match.groupValues.drop(1).map { it.toInt() }
            val host = "${octets[0]}.${octets[1]}.${octets[2]}.${octets[3]}"
            val port = octets[4] * 256 + octets[5]
            return InetSocketAddress(host, port)
    }
    private fun isLiteralIpAddress(value: String): Boolean =
            value.isNotBlank() && value.all { it.isDigit() || it == '.' || it == ':' }
    private fun disableContinuousSpeedTestsForWifi(settings: AppSettings): AppSettings =
            settings.copy(
                continuousDownloadSpeedTestEnabled = false,
                continuousUploadSpeedTestEnabled = false
            )
    /**
     * Does nothing during replay, on Wi-Fi or when keep-alive is already on. Otherwise it marks
     * keep-alive as on and logs PING_START; it doesn't start a ping itself.
     */
    fun startRrcKeepAlive() {
            if (
                replayActive ||
                currentWifiDefaultNetwork() ||
                _rrcKeepAliveActive.value
            ) return
            _rrcKeepAliveActive.value = true
            appendEvent(NetworkEventType.PING_START)
    }
    /**
     * Only an active keep-alive is stopped, so PING_END is logged once for each start. It also
     * cancels any pending ping and clears the shown time.
     */
    fun stopRrcKeepAlive() {
            if (!_rrcKeepAliveActive.value) return
            _rrcKeepAliveActive.value = false
            clearRrcPing()
            appendEvent(NetworkEventType.PING_END)
    }
    /**
     * True only when the active default network has the Wi-Fi transport. A missing manager,
     * network or capabilities counts as not Wi-Fi. A network that has Wi-Fi together with other
     * transports counts as Wi-Fi.
     */
    private fun currentWifiDefaultNetwork(): Boolean {
            val manager = connectivityManager ?: return false
            val network = manager.activeNetwork ?: return false
            val caps = manager.getNetworkCapabilities(network) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Launched on viewModelScope, so the flow update and the job stops run on the main dispatcher
     * rather than on the callback's thread.
     */
    private fun requestWifiDefaultNetworkRefresh() {
        viewModelScope.launch {
            val wifiDefault = currentWifiDefaultNetwork()
            _isWifiDefaultNetwork.value = wifiDefault
            // Keep-alive and continuous speed tests only run on cellular.
            if (wifiDefault) {
                stopRrcKeepAlive()
                stopContinuousSpeedTests()
                disableContinuousSpeedTestsForWifi()
            }
        }
    }

    /**
     * The selected SIM is read on the caller's thread, and the snapshot is built on IO. An empty
     * history reports false without writing anything. Any exception, including a null output
     * stream, reports false. onComplete is called on the main dispatcher.
     */
    fun exportReplayProject(
        contentResolver: ContentResolver,
        destination: Uri,
        onComplete: (Boolean) -> Unit
    ) {
        val selectedSubscriptionId = _state.value.selectedSubscriptionId
        viewModelScope.launch(Dispatchers.IO) {
            val success = try {
                val snapshot = ReplayHistoryStore.snapshotForProjectExport(
                    getApplication<Application>(),
                    selectedSubscriptionId
                )
                val frames = snapshot.history.frames
                if (frames.isEmpty()) {
                    withContext(Dispatchers.Main) { onComplete(false) }
                    return@launch
                }
                val projectJson = ReplayProjectCodec.encode(
                    frames,
                    snapshot.history.mapSamples,
                    snapshot.history.stationEstimationObservations,
                    snapshot.history.networkSpeedSamples
                )
                val archive = ReplayProjectArchive.encode(projectJson)
                val stream = contentResolver.openOutputStream(destination)
                    ?: error("Unable to open destination")
                stream.use { it.write(archive) }
                // The exported snapshot is discarded from the store only after the archive has
                // been written.
                ReplayHistoryStore.discardExportedSnapshot(getApplication<Application>(), snapshot)
                true
            } catch (e: Throwable) {
                false
            }
            withContext(Dispatchers.Main) { onComplete(success) }
        }
    }

    fun importReplayProject(
        contentResolver: ContentResolver,
        source: Uri,
        sourceName: String,
        onComplete: (Boolean) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            runReplayImport(contentResolver, source, this@MainViewModel, sourceName, onComplete)
        }
    }

    /**
     * Like the other database and log edits below, this is ignored while writes aren't allowed.
     */
    fun clearAllEvents() {
        if (!licenseAllowsWrites) return
        viewModelScope.launch(Dispatchers.IO) {
            eventLogRepository.clear()
        }
    }

    fun deleteDatabaseStation(station: StoredStation) {
        if (!licenseAllowsWrites) return
        viewModelScope.launch(Dispatchers.IO) {
            stationDatabaseRepository.deleteStation(station.rat, station.plmn, station.tac, station.enb)
        }
    }

    fun clearDatabaseStationPositionEstimates(station: StoredStation) {
        if (!licenseAllowsWrites) return
        viewModelScope.launch(Dispatchers.IO) {
            MapLocationRecorder.clearStationPositionData(
                getApplication<Application>(),
                station.plmn,
                station.enb
            )
            stationDatabaseRepository.clearStationPositionEstimates(
                station.rat,
                station.plmn,
                station.tac,
                station.enb
            )
        }
    }

    fun clearDatabase(days: Int?, clearPositionEstimatesOnly: Boolean) {
        if (!licenseAllowsWrites) return
        viewModelScope.launch(Dispatchers.IO) {
            clearDatabase(days, clearPositionEstimatesOnly, this@MainViewModel)
        }
    }

    fun exportDatabase(
        contentResolver: ContentResolver,
        destination: Uri,
        onComplete: (Boolean) -> Unit
    ) {
        // A refused export still reports false, synchronously on the caller's thread;
        // importDatabase below does the same.
        if (!licenseAllowsWrites) {
            onComplete(false)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            exportDatabase(contentResolver, destination, this@MainViewModel, onComplete)
        }
    }

    fun importDatabase(
        contentResolver: ContentResolver,
        source: Uri,
        onComplete: (Boolean) -> Unit
    ) {
        if (!licenseAllowsWrites) {
            onComplete(false)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            importDatabase(contentResolver, source, this@MainViewModel, onComplete)
        }
    }

    /**
     * Only a change is applied. Switching it on when permissions were granted forces an immediate
     * refresh.
     */
    fun setDebugReportRequested(requested: Boolean) {
        if (debugReportRequested == requested) return
        debugReportRequested = requested
        if (requested && _state.value.hasPermissions) {
            refresh(hasPermissions = true)
        }
    }

    /**
     * Ignored during replay. Clears the outgoing frame's comparison history and the RRC and TA
     * tracking stored for the newly chosen SIM. It then publishes a state with no snapshot, so the
     * old SIM's data never appears under the new selection, and starts a refresh.
     */
    fun selectSubscription(subscriptionId: Int, hasPermissions: Boolean) {
        if (replayActive) return
        requestedSubscriptionId = subscriptionId
        previousSnapshot = null
        visibleEventEvaluator.reset()
        neighborSignalHistory.clear()
        lteMetricHoldHistory.clear()
        rrcStatusBySubscription.remove(subscriptionId)
        taReportingBySubscription.remove(subscriptionId)
        rrcIdleObservationsBySubscription.remove(subscriptionId)
        val current = _state.value
        val nextOtherSimSnapshots = current.otherSimSnapshots
            .filterKeys { it != subscriptionId }
            .toMutableMap()
        // Keep the previously selected SIM's snapshot as an "other SIM" entry
        val demotedSnapshot = current.snapshot
            ?.takeUnless { it.isNearbyScanOnly }
            ?.takeIf { current.selectedSubscriptionId != subscriptionId }
        // Example: switching from SIM 1 to SIM 2 stores SIM 1's snapshot under key 1 and drops any
        // entry for 2. A nearby-scan-only snapshot, or selecting the same SIM again, stores
        // nothing.
        if (demotedSnapshot != null) {
            current.selectedSubscriptionId?.let { previousId ->
                nextOtherSimSnapshots[previousId] = demotedSnapshot
            }
        }
        _state.value = current.copy(
            snapshot = null,
            selectedSubscriptionId = subscriptionId,
            otherSimSnapshots = nextOtherSimSnapshots
        )
        refresh(hasPermissions)
    }

    /**
     * Works in two phases. Under the lock it refuses when a replay is active or preparing, marks
     * preparing and copies the live state into a request. A job on the Default dispatcher then
     * loads the history and hands it to startReplayState on the main thread, passing null if
     * loading threw.
     */
    fun startReplay() {
        val request = synchronized(replayStateLock) {
            if (replayActive || replayPreparing) return
            val currentState = _state.value
            replayPreparing = true
            // Marks the replay as preparing until the history has been loaded
            _state.value = currentState.copy(
                replay = ReplayUiState(true)
            )
            ReplayStartRequest(
                subscriptionId = currentState.selectedSubscriptionId,
                fallbackSnapshot = currentState.snapshot,
                rrcStatus = currentState.rrcStatus,
                isNonDataSim = currentState.isNonDataSim,
                snrSupported = currentState.snrSupported
            )
        }
        // With no stored frames, the current live snapshot becomes a single frame stamped with the
        // current time, with its debug report text removed.
        replayPreparationJob = viewModelScope.launch(Dispatchers.Default) {
            val historyFrames = runCatching {
                ReplayHistoryStore.snapshotForReplay(getApplication(), request.subscriptionId).let { snapshot ->
                    if (snapshot.frames.isEmpty() && request.fallbackSnapshot != null) {
                        snapshot.copy(
                            frames = listOf(
                                ReplayFrame(
                                    capturedAtMillis = System.currentTimeMillis(),
                                    subscriptionId = request.subscriptionId,
                                    snapshot = request.fallbackSnapshot.copy(debugReport = ""),
                                    rrcStatus = request.rrcStatus,
                                    isNonDataSim = request.isNonDataSim,
                                    snrSupported = request.snrSupported
                                )
                            )
                        )
                    } else {
                        snapshot
                    }
                }
            }.getOrNull()
            withContext(Dispatchers.Main.immediate) {
                startReplayState(historyFrames)
            }
        }
    }

    /**
     * Returns false when a replay is active or preparing, or when the project has no frames. Pings
     * and speed tests stop, playback starts at the last frame of the chosen SIM, and an empty
     * source name becomes a default label.
     */
    internal fun startImportedReplay(project: ReplayProjectData, sourceName: String): Boolean {
        synchronized(replayStateLock) {
            if (replayActive || replayPreparing || project.frames.isEmpty()) return false
            // The shown SIM comes from the last frame of a data SIM, or from the very last frame
            // when every frame is non-data. Example: frames A(data), B(non-data), A(data),
            // B(non-data) pick the third frame, so A's two frames are shown and sourceFrames keeps
            // all four.
            val activeFrame = project.frames.lastOrNull { !it.isNonDataSim } ?: project.frames.last()
            val activeFrames = project.frames
                .filter { it.subscriptionId == activeFrame.subscriptionId }
            replayActive = true
            _rrcKeepAliveActive.value = false
            clearRrcPing()
            stopContinuousSpeedTests()
            val currentState = _state.value
            _state.value = currentState.copy(
                selectedSubscriptionId = activeFrame.subscriptionId ?: currentState.selectedSubscriptionId,
                replay = ReplayUiState(
                    isActive = true,
                    frames = activeFrames,
                    sourceFrames = project.frames,
                    mapSamples = project.mapSamples,
                    stationEstimationObservations = project.stationEstimationObservations,
                    stationSolveProgress = 0f,
                    networkSpeedSamples = project.networkSpeedSamples,
                    selectedFrameIndex = activeFrames.lastIndex,
                    importedProjectName = sourceName.trim().ifBlank { "已導入回放專案" }
                )
            )
            appendEvent(NetworkEventType.REPLAY_START)
            MapLocationRecorder.setReplayActive(true)
            startReplayStationSolve()
            return true
        }
    }

    /**
     * Needs at least two distinct SIM ids in the source frames. The next id follows the current
     * one in order of first appearance and wraps around, and an unknown current id picks the
     * first. Example: ids [3, 5, 7] with 7 selected move to 3.
     */
    fun cycleReplaySubscription() {
        synchronized(replayStateLock) {
            val currentState = _state.value
            val replay = currentState.replay
            if (!replayActive || !replay.isActive) return
            val sourceFrames = replay.sourceFrames.ifEmpty { replay.frames }
            val subscriptionIds = sourceFrames.map { it.subscriptionId }.distinct()
            if (subscriptionIds.size < 2) return
            val currentId = replay.selectedFrame?.subscriptionId
            val currentSlot = subscriptionIds.indexOf(currentId)
            val nextId = if (currentSlot < 0) {
                subscriptionIds[0]
            } else {
                subscriptionIds[(currentSlot + 1) % subscriptionIds.size]
            }
            val filteredFrames = sourceFrames.filter { it.subscriptionId == nextId }
            if (filteredFrames.isEmpty()) return
            // Jump to the frame of the new SIM closest in time to the current one
            val targetTime = replay.selectedFrame?.capturedAtMillis
            val selectedIndex = targetTime?.let { time ->
                filteredFrames.indices.minByOrNull { index -> abs(filteredFrames[index].capturedAtMillis - time) }
            } ?: filteredFrames.lastIndex
            // The station timeline is dropped and playback paused, because stations depend on the
            // frames shown; a new solve starts after the lock.
            _state.value = currentState.copy(
                selectedSubscriptionId = nextId ?: currentState.selectedSubscriptionId,
                replay = replay.copy(
                    frames = filteredFrames,
                    sourceFrames = sourceFrames,
                    stationTimeline = null,
                    stationSolveProgress = 0f,
                    selectedFrameIndex = selectedIndex,
                    isPlaying = false
                )
            )
        }
        startReplayStationSolve()
    }

    /**
     * Under the lock it cancels the previous solve, takes a new generation token and copies the
     * replay state. The solve then runs on the Default dispatcher against that copy. Any later
     * start, endReplay or fresh session changes the generation, which turns this solve's writes
     * into no-ops.
     */
    internal fun startReplayStationSolve() {
        val solveToken: Long
        val snapshot: ReplayUiState
        synchronized(replayStateLock) {
            replayStationSolveJob?.cancel()
            solveToken = ++replayStationSolveGeneration
            snapshot = _state.value.replay
        }
        replayStationSolveJob = viewModelScope.launch(
            Dispatchers.Default,
            block = replayStationSolve(
                snapshot,
                this,
                solveToken,
            ),
        )
    }

    /**
     * Clamps the index into the frame range, using 0 when there are no frames, and keeps playing
     * only if the new frame is not the last. Example: index 12 with 10 frames selects 9 and stops
     * playback.
     */
    fun selectReplayFrame(index: Int) {
        synchronized(replayStateLock) {
            val currentState = _state.value
            if (!replayActive || !currentState.replay.isActive) return
            val nextIndex = index.coerceIn(0, currentState.replay.frames.lastIndex.coerceAtLeast(0))
            _state.value = currentState.copy(
                replay = currentState.replay.copy(
                    selectedFrameIndex = nextIndex,
                    isPlaying = currentState.replay.isPlaying && nextIndex < currentState.replay.frames.lastIndex
                )
            )
        }
    }

    /**
     * Only the sign of direction matters: positive moves forward and negative moves back, by one
     * frame that isn't skipped, and 0 does nothing.
     */
    fun stepReplayFrame(direction: Int) {
        if (direction == 0) return
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive || replay.frames.isEmpty()) return
            val nextIndex = replayStepTarget(replay, direction)
            _state.value = current.copy(
                replay = replay.copy(
                    isPlaying = replay.isPlaying && nextIndex < replay.frames.lastIndex,
                    selectedFrameIndex = nextIndex
                )
            )
        }
    }

    fun toggleReplayStationaryGpsSkip() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive) return
            _state.value = current.copy(
                replay = replay.copy(skipStationaryGps = !replay.skipStationaryGps)
            )
        }
    }

    /**
     * Steps through 1, 2, 4 and back to 1; any other stored value resets to 1.
     */
    fun cycleReplayPlaybackRate() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive) return
            val nextStep = when (replay.playbackRateStep) {
                1 -> 2
                2 -> 4
                else -> 1
            }
            _state.value = current.copy(
                replay = replay.copy(playbackRateStep = nextStep)
            )
        }
    }

    /**
     * Each call moves playback forward by one frame that isn't skipped. At the last frame it only
     * stops playing, and landing on the last frame also stops playback.
     */
    fun advanceReplayPlayback() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive || !replay.isPlaying || replay.frames.size < 2) return
            val lastIndex = replay.frames.lastIndex
            val selectedIndex = replay.selectedFrameIndex.coerceIn(0, lastIndex)
            if (selectedIndex >= lastIndex) {
                _state.value = current.copy(
                    replay = replay.copy(isPlaying = false)
                )
                return
            }
            val nextIndex = replayStepTarget(replay, 1)
            _state.value = current.copy(
                replay = replay.copy(
                    selectedFrameIndex = nextIndex,
                    isPlaying = nextIndex < lastIndex
                )
            )
        }
    }

    /**
     * Needs at least two frames. Pausing keeps the position, and pressing play on the last frame
     * restarts from frame 0.
     */
    fun toggleReplayPlayback() {
        synchronized(replayStateLock) {
            val current = _state.value
            val replay = current.replay
            if (!replayActive || !replay.isActive || replay.frames.size < 2) return
            if (replay.isPlaying) {
                _state.value = current.copy(
                    replay = replay.copy(isPlaying = false)
                )
                return
            }
            val selectedIndex = replay.selectedFrameIndex
            val lastIndex = replay.frames.lastIndex
            _state.value = if (selectedIndex >= lastIndex) {
                current.copy(
                    replay = replay.copy(
                        selectedFrameIndex = 0,
                        isPlaying = true
                    )
                )
            } else {
                current.copy(
                    replay = replay.copy(isPlaying = true)
                )
            }
        }
    }

    // Moves from the selected frame in the given direction, skipping stationary GPS frames;
    // falls back to the first or last frame when the edge is reached.
    private fun replayStepTarget(replay: ReplayUiState, direction: Int): Int {
        // The start index is clamped first, so an out-of-range selection still steps from a valid
        // frame.
        val lastIndex = replay.frames.lastIndex
        var current = replay.selectedFrameIndex.coerceIn(0, lastIndex)
        if (direction > 0) {
            while (true) {
                current += 1
                // Running past an edge returns that edge even if its frame is stationary. Example:
                // with skipping on, frames 3 and 4 stationary and frame 2 selected, a forward step
                // gives 5; if every frame after 2 is stationary, it gives lastIndex.
                if (current !in 0..lastIndex) return lastIndex
                if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            }
        }
        while (direction <= 0) {
            current -= 1
            if (current !in 0..lastIndex) return 0
            if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            while (true) {
                current -= 1
                if (current !in 0..lastIndex) return 0
                if (!shouldSkipStationaryGpsFrame(replay, current)) return current
            }
        }
        return current
    }

    /**
     * Nothing is skipped while skipping is off. If a GPS sample lies within 5 s of the frame, its
     * speed decides: below 3 km/h is stationary, and a missing speed is not. Otherwise the frame
     * is stationary when the samples just before and after it are at most 30 m apart, and it is
     * kept when there is no sample on one side.
     */
    private fun shouldSkipStationaryGpsFrame(replay: ReplayUiState, frameIndex: Int): Boolean {
        if (!replay.skipStationaryGps) return false
        val frame = replay.frames.getOrNull(frameIndex) ?: return false
        val nearest = nearestReplayGpsSample(replay, frame.capturedAtMillis)
        // Example: the nearest sample 2 s away at 1.5 km/h skips the frame; the nearest 8 s away
        // falls through to the 30 m distance test.
        if (nearest != null && abs(nearest.capturedAtMillis - frame.capturedAtMillis) <= 5_000L) {
            return nearest.speedKmh != null && nearest.speedKmh < 3f
        }
        val neighbors = replayGpsSamplesAround(replay, frame.capturedAtMillis) ?: return false
        return replayGpsDistanceMeters(neighbors.first, neighbors.second) <= 30f
    }

    /**
     * Expects mapSamples ordered by capturedAtMillis for the binary search. Only the two samples
     * on either side of the insertion point are compared, and a tie picks the earlier sample.
     */
    private fun nearestReplayGpsSample(
        replay: ReplayUiState,
        timestampMillis: Long
    ): LocationTrackSample? {
        if (replay.mapSamples.isEmpty()) return null
        val insertionIndex = firstIndexAtOrAfter(replay.mapSamples, timestampMillis)
        return listOfNotNull(
            replay.mapSamples.getOrNull(insertionIndex - 1),
            replay.mapSamples.getOrNull(insertionIndex)
        ).minByOrNull { sample -> abs(sample.capturedAtMillis - timestampMillis) }
    }

    /**
     * Returns the samples that bracket the timestamp. It returns null when the timestamp is at or
     * before the first sample or after the last.
     */
    private fun replayGpsSamplesAround(
        replay: ReplayUiState,
        timestampMillis: Long
    ): Pair<LocationTrackSample, LocationTrackSample>? {
        val insertionIndex = firstIndexAtOrAfter(replay.mapSamples, timestampMillis)
        val previous = replay.mapSamples.getOrNull(insertionIndex - 1) ?: return null
        val next = replay.mapSamples.getOrNull(insertionIndex) ?: return null
        return previous to next
    }

    /**
     * Lower-bound binary search: it returns the first index whose time is at or after the
     * timestamp, or the list size if there is none. Example: times [10, 20, 30] give 1 for 20, 2
     * for 25 and 3 for 35. ushr keeps the midpoint from overflowing.
     */
    private fun firstIndexAtOrAfter(samples: List<LocationTrackSample>, timestampMillis: Long): Int {
        var low = 0
        var high = samples.size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (samples[middle].capturedAtMillis < timestampMillis) {
                low = middle + 1
            } else {
                high = middle
            }
        }
        return low
    }

    /**
     * Location.distanceBetween writes the distance in meters into result[0].
     */
    private fun replayGpsDistanceMeters(
        previous: LocationTrackSample,
        next: LocationTrackSample
    ): Float {
        val result = FloatArray(1)
        Location.distanceBetween(
            previous.latitude,
            previous.longitude,
            next.latitude,
            next.longitude,
            result
        )
        return result[0]
    }

    /**
     * Does nothing unless a replay is active. Under the lock it resets the same baselines as
     * beginFreshUiSession, raises the solve generation and clears the replay state. The map
     * recorder, the REPLAY_END event and the optional refresh happen after the lock is released.
     */
    fun endReplay(hasPermissions: Boolean, refreshNow: Boolean = true) {
        val shouldRefresh = synchronized(replayStateLock) {
            if (!replayActive) return@synchronized false

            suppressNextLiveSideEffects = true
            previousSnapshot = null
            visibleEventEvaluator.reset()
            dataSoundEventEvaluator.reset()
            dataSoundEvaluator.reset()
            foregroundAlertEvaluator.reset()
            neighborSignalHistory.clear()
            lteMetricHoldHistory.clear()
            rrcStatusBySubscription.clear()
            taReportingBySubscription.clear()
            rrcIdleObservationsBySubscription.clear()
            replayActive = false
            replayStationSolveJob?.cancel()
            replayStationSolveJob = null
            replayStationSolveGeneration += 1L
            _state.value = _state.value.copy(replay = ReplayUiState())
            true
        }
        if (!shouldRefresh) return

        MapLocationRecorder.setReplayActive(false)
        appendEvent(NetworkEventType.REPLAY_END)
        if (refreshNow) {
            refresh(hasPermissions = hasPermissions)
        }
    }

    /**
     * Dropped rather than queued while a replay runs or another read is active. refreshLive starts
     * it again only when the requested SIM changed in the meantime.
     */
    fun refresh(hasPermissions: Boolean) {
        if (replayActive || replayPreparing) return
        if (!refreshInProgress.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            refreshLive(hasPermissions)
        }
    }

    private suspend fun refreshLive(hasPermissions: Boolean) {
        var finishedSubscriptionId: Int? = null
        try {
            refreshOnce(hasPermissions) { finishedSubscriptionId = it }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            // A failed read is only logged; the previous state stays shown.
            Log.e("QuaverioTelecom", "Live telephony refresh failed", throwable)
        } finally {
            // The flag is cleared before the check below, so the follow-up refresh can take it.
            // Example: the user picks SIM 2 while SIM 1 is being read; that read ends with 1
            // resolved and 2 requested, so a read of SIM 2 starts.
            refreshInProgress.set(false)
            val requestedId = requestedSubscriptionId
            if (requestedId != null && finishedSubscriptionId != null && requestedId != finishedSubscriptionId) {
                refresh(hasPermissions)
            }
        }
    }

    /**
     * Resolves the SIM to show, reads a fresh snapshot under a timeout, smooths it, works out the
     * RRC status and publishes a rebuilt AppUiState under the lock. It then records the frame and
     * runs events, alerts, sounds and the other-SIM pass. It returns early without publishing when
     * a replay starts during the read or the requested SIM changes.
     */
    private suspend fun refreshOnce(hasPermissions: Boolean, onSubscriptionResolved: (Int?) -> Unit) {
        val previousState = _state.value
        val status = if (!hasPermissions) {
            TaiwanStatus.LOCATION_UNAVAILABLE
        } else {
            TaiwanLocationChecker.check(getApplication())
        }
        val chipset = ChipsetDetector.detect()
        val subscriptions = if (hasPermissions) reader.activeSubscriptions() else emptyList()
        val defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()
            .takeIf { SubscriptionManager.isValidSubscriptionId(it) }
        val activeSubscriptionIds = subscriptions.map { it.subscriptionId }.toSet() +
            setOfNotNull(defaultDataSubscriptionId)
        // Any read with no active SIM and no valid default data SIM is handled as airplane mode.
        val isAirplaneModeOn = activeSubscriptionIds.isEmpty()

        // If a SIM disappears or its subscription changes during a live refresh,
        // close only readers owned by inactive subscriptions. Preserve the reader
        // for any shared default-data selection.
        databaseReaders.entries
            .filterNot { it.key in activeSubscriptionIds }
            .forEach { (subscriptionId, staleReader) ->
                if (databaseReaders.remove(subscriptionId, staleReader)) {
                    staleReader.close()
                }
            }

        // Order of choice: the requested SIM if it is still active, then the default data SIM,
        // then the first listed SIM, then null. Example: requested 4 is gone and the default data
        // SIM is 2, so 2 is used.
        val actualSubscriptionId = requestedSubscriptionId
            ?.takeIf { it in activeSubscriptionIds }
            ?: defaultDataSubscriptionId
                ?: subscriptions.firstOrNull()?.subscriptionId
        // Marked as non-data only when both ids are known and they differ.
        val isNonDataSimSelected = actualSubscriptionId != null &&
            defaultDataSubscriptionId != null &&
            actualSubscriptionId != defaultDataSubscriptionId

        // Reported before any early return, so refreshLive can see a selection change even when
        // this read is thrown away.
        onSubscriptionResolved(actualSubscriptionId)
        // A requested SIM that is no longer active falls back to the resolved one.
        if (requestedSubscriptionId != null && requestedSubscriptionId !in activeSubscriptionIds) {
            requestedSubscriptionId = actualSubscriptionId
        }
        val liveTelephony = if (hasPermissions) {
            // Airplane mode gets 5 s instead of 3 s. A timeout gives null, which is handled like a
            // missed read below.
            withTimeoutOrNull(if (isAirplaneModeOn) 5_000L else 3_000L) {
                freshSnapshot(this@MainViewModel, actualSubscriptionId, isAirplaneModeOn)
            }
        } else {
            null
        }
        // Direct modem frames are used as read; other frames are smoothed first.
        val liveTelephonyAfterTransport = liveTelephony?.let {
            if (it.directModemMode) {
                it
            } else {
                retainBrieflyUnavailableLteMetrics(
                    hideStaleNeighbors(
                        suppressTransientSignalPeaks(it, previousState.snapshot),
                        actualSubscriptionId
                    ),
                    actualSubscriptionId
                )
            }
        }
        // A replay may have started during the read; nothing is published then.
        if (replayActive || replayPreparing) return
        // In airplane mode, or when the read succeeded, the read result is used even if it is
        // null. On a missed read the previous snapshot stays shown. With raw modem mode on, its
        // direct modem channels are replaced by an empty list and a timeout note, so old carriers
        // are not shown.
        val observedTelephony = if (isAirplaneModeOn || liveTelephonyAfterTransport != null) {
            liveTelephonyAfterTransport
        } else {
            previousState.snapshot?.let {
                if (AdvancedRadioRepository.get(getApplication()).state.value.rawEnabled) {
                    it.withDirectModemChannels(
                        emptyList(),
                        "本次讀取逾時；不沿用舊載波或推測資料"
                    )
                } else {
                    it
                }
            }
        }
        // Airplane mode, seen either from the SIM list or from the snapshot, ends keep-alive and
        // shows UNAVAILABLE. Otherwise the status comes from the new frame, while nearby-scan-only
        // frames and missed reads keep the previous status.
        val testedRrcStatus = if (isAirplaneModeOn || liveTelephonyAfterTransport?.isAirplaneModeOn == true) {
            stopRrcKeepAlive()
            RrcDisplayStatus.UNAVAILABLE
        } else {
            liveTelephonyAfterTransport
                ?.takeIf { !it.isNearbyScanOnly }
                ?.let { it.resolveRrcStatus(actualSubscriptionId, isNonDataSimSelected) }
                ?: previousState.rrcStatus
        }
        // A SIM switch during the read means this frame belongs to the old selection, so it is
        // dropped and refreshLive starts a new read.
        if (requestedSubscriptionId != null && requestedSubscriptionId != actualSubscriptionId) {
            return
        }
        // Once SNR has been readable, it stays marked as supported.
        val snrSupported = previousState.snrSupported || observedTelephony.hasReadableSnr()
        // The state is rebuilt rather than copied, so every field not passed here takes
        // AppUiState's default. The lock and the repeated replay check stop this from overwriting
        // a replay that began meanwhile.
        synchronized(replayStateLock) {
            if (replayActive || replayPreparing) return
            _state.value = AppUiState(
                taiwanStatus = status,
                chipset = chipset,
                snapshot = observedTelephony,
                hasPermissions = hasPermissions,
                simSubscriptions = subscriptions,
                selectedSubscriptionId = actualSubscriptionId,
                snrSupported = snrSupported,
                rrcStatus = testedRrcStatus,
                isNonDataSim = isNonDataSimSelected,
                otherSimSnapshots = previousState.otherSimSnapshots.filterKeys {
                    // Other-SIM entries survive only for SIMs that are still active and are not
                    // the one now shown.
                    it != actualSubscriptionId && it in activeSubscriptionIds
                }
            )
        }
        // Only an actual read is recorded to replay history, never a reused previous snapshot.
        liveTelephonyAfterTransport?.let {
            captureReplayFrame(
                it,
                actualSubscriptionId,
                testedRrcStatus,
                isNonDataSimSelected,
                snrSupported
            )
        }
        if (!replayActive && !replayPreparing) {
            if (observedTelephony?.isNearbyScanOnly == true) {
                // Nearby-scan frames are not logged as events; the evaluator starts over.
                visibleEventEvaluator.reset()
            } else if (licenseAllowsWrites && observedTelephony != null) {
                visibleEventEvaluator.evaluate(
                    observedTelephony,
                    actualSubscriptionId,
                    testedRrcStatus
                ).forEach { eventLogRepository.append(it) }
            }
            liveTelephonyAfterTransport
                ?.takeIf { !it.isNearbyScanOnly }
                ?.let { live ->
                val latestSettings = settings.value
                if (!suppressNextLiveSideEffects) {
                    // MASK_THREE hides TAC and eNB in alerts when fullyHideTacAndEnb is set;
                    // otherwise privacyMode is null.
                    foregroundAlertEvaluator.evaluate(live, latestSettings).forEach { alert ->
                        foregroundAlertNotifier.show(
                            alert = alert,
                            privacyMode = StationIdentityPrivacyMode.MASK_THREE.takeIf {
                                latestSettings.fullyHideTacAndEnb
                            },
                            readContentAloud = latestSettings.readStationAlertContentAloud
                        )
                    }
                    // Data sounds only play for the default data SIM.
                    val foregroundDataSubscriptionId = defaultDataSubscriptionId
                        ?.takeIf { it == actualSubscriptionId }
                    foregroundDataSubscriptionId?.let { id ->
                        dataSoundEventEvaluator.evaluate(live, id).let { events ->
                            dataSoundEvaluator.evaluate(events, live, id, latestSettings)
                        }.forEach(foregroundSoundPlayer::play)
                    }
                } else {
                    // Set a new comparison baseline without alerting or playing
                    // sounds for this frame.
                    foregroundAlertEvaluator.prime(live, latestSettings)
                    suppressNextLiveSideEffects = false
                }
            }
            // A nearby-scan-only frame is not passed on as the shown SIM's snapshot, but the
            // other-SIM pass still runs with null.
            val otherSnapshot = liveTelephonyAfterTransport?.takeIf {
                !it.isNearbyScanOnly
            }
            refreshOtherSubscriptions(
                otherSnapshot,
                subscriptions,
                actualSubscriptionId,
                defaultDataSubscriptionId,
                licenseAllowsWrites
            )
        }
    }

    /**
     * Does nothing while writes aren't allowed. The frame is stamped with the wall-clock time of
     * this call and stored without its debug report text. Updating the map's radio state is
     * optional and on by default.
     */
    internal fun captureReplayFrame(
        snapshot: NetworkSnapshot,
        subscriptionId: Int?,
        rrcStatus: RrcDisplayStatus,
        isNonDataSim: Boolean,
        snrSupported: Boolean,
        updateMapRadio: Boolean = true,
    ) {
        if (!licenseAllowsWrites) return
        if (updateMapRadio) {
            MapLocationRecorder.updateRadio(snapshot, subscriptionId)
        }
        ReplayHistoryStore.append(
            context = getApplication(),
            frame = ReplayFrame(
                capturedAtMillis = System.currentTimeMillis(),
                subscriptionId = subscriptionId,
                snapshot = snapshot.copy(
                    debugReport = "",
                ),
                rrcStatus = rrcStatus,
                isNonDataSim = isNonDataSim,
                snrSupported = snrSupported,
            ),
        )
    }


    /**
     * Polls traffic counters at most every 250 ms and emits one smoothed sample per second. A
     * change of counter source (mobile, interface, total or app) resets both rate trackers, clears
     * the chart and skips that tick, because counters from different sources can't be subtracted
     * from each other.
     */
    private fun startNetworkSpeedSampling() {
        viewModelScope.launch(Dispatchers.IO) {
            var previousTraffic = readNetworkTrafficCounters()
            var previousSourceKey = previousTraffic.sourceKey
            var previousReceiveCounter =
                NetworkCounterRate(previousTraffic.receivedBytes, previousTraffic.elapsedRealtimeMillis)
            var previousTransmitCounter =
                NetworkCounterRate(previousTraffic.transmittedBytes, previousTraffic.elapsedRealtimeMillis)
            var receiveWindow = RecentNetworkRate()
            var transmitWindow = RecentNetworkRate()
            var nextSampleAtMillis = previousTraffic.elapsedRealtimeMillis + NETWORK_SPEED_CHART_INTERVAL_MILLIS
            while (isActive) {
                // Sleeps until the next sample is due, but never longer than 250 ms or shorter
                // than 1 ms. Example: a sample due in 700 ms gives a 250 ms wait, and one already
                // overdue by 50 ms gives 1 ms.
                val waitDelayMillis = (nextSampleAtMillis - SystemClock.elapsedRealtime()).coerceIn(1L, NETWORK_SPEED_COUNTER_POLL_INTERVAL_MILLIS)
                delay(waitDelayMillis)
                val traffic = readNetworkTrafficCounters()
                if (traffic.sourceKey != previousSourceKey) {
                    previousSourceKey = traffic.sourceKey
                    previousReceiveCounter = NetworkCounterRate(traffic.receivedBytes, traffic.elapsedRealtimeMillis)
                    previousTransmitCounter = NetworkCounterRate(traffic.transmittedBytes, traffic.elapsedRealtimeMillis)
                    receiveWindow = RecentNetworkRate()
                    transmitWindow = RecentNetworkRate()
                    _networkSpeed.value = NetworkSpeedUiState()
                    nextSampleAtMillis = traffic.elapsedRealtimeMillis + NETWORK_SPEED_CHART_INTERVAL_MILLIS
                    continue
                }
                // record is called on every poll, not only on sample ticks; only on a tick are the
                // rates passed through the smoothing windows.
                val receiveRate = previousReceiveCounter.record(traffic.receivedBytes, traffic.elapsedRealtimeMillis)
                val transmitRate = previousTransmitCounter.record(traffic.transmittedBytes, traffic.elapsedRealtimeMillis)
                if (traffic.elapsedRealtimeMillis >= nextSampleAtMillis) {
                    val timestamp = System.currentTimeMillis()
                    val smoothedReceiveRate = receiveWindow.record(receiveRate)
                    val smoothedTransmitRate = transmitWindow.record(transmitRate)
                    val defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId()
                    // Samples are tagged with the default data SIM, or null when it isn't a valid
                    // id.
                    val displayId = if (SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) defaultDataSubId else null
                    val sample = NetworkSpeedSample(
                        capturedAtMillis = timestamp,
                        downloadBytesPerSecond = smoothedReceiveRate,
                        uploadBytesPerSecond = smoothedTransmitRate,
                        subscriptionId = displayId,
                    )
                    // The chart keeps the newest 60 samples, one minute at the one-second
                    // interval.
                    _networkSpeed.value = NetworkSpeedUiState(
                        samples = (_networkSpeed.value.samples + sample).takeLast(60),
                    )
                    // Samples go to replay history only while writes are allowed and no replay is
                    // running.
                    if (licenseAllowsWrites && !replayActive) {
                        ReplayHistoryStore.appendNetworkSpeedSample(
                            context = getApplication(),
                            sample = sample,
                        )
                    }
                    // Moves the schedule on by one interval. If the loop fell further behind than
                    // that, the schedule restarts from now instead of catching up. Example: due at
                    // 5,000 and read at 7,400 gives 6,000, which is not later than 7,400, so the
                    // next is 8,400.
                    nextSampleAtMillis += NETWORK_SPEED_CHART_INTERVAL_MILLIS
                    if (nextSampleAtMillis <= traffic.elapsedRealtimeMillis) {
                        nextSampleAtMillis = traffic.elapsedRealtimeMillis + NETWORK_SPEED_CHART_INTERVAL_MILLIS
                    }
                }
            }
        }
    }

    /**
     * Uses the first source that is available: mobile counters when the default network isn't
     * Wi-Fi, then the active interface's counters, then device totals, then this app's own
     * counters. Negative TrafficStats values, which mean unsupported, count as missing. The
     * returned source key lets the sampler notice a switch.
     */
    private fun readNetworkTrafficCounters(): NetworkTrafficCounters {
        val uid = android.os.Process.myUid()
        val trafficInterfaceName = activeTrafficInterfaceName
        val wifiDefaultNetwork = _isWifiDefaultNetwork.value
        val mobileTrafficBytes = if (!wifiDefaultNetwork) {
            val receivedBytes = TrafficStats.getMobileRxBytes().takeIf { value -> value >= 0L }
            val transmittedBytes = TrafficStats.getMobileTxBytes().takeIf { value -> value >= 0L }
            if (receivedBytes != null && transmittedBytes != null) {
                receivedBytes to transmittedBytes
            } else {
                null
            }
        } else {
            null
        }
        // The interface counters are read only when mobile counters aren't in use, for example on
        // Wi-Fi.
        val interfaceTrafficBytes = if (mobileTrafficBytes == null && trafficInterfaceName != null) {
            readInterfaceTrafficCounters(trafficInterfaceName)
        } else {
            null
        }
        val receivedBytes = TrafficStats.getTotalRxBytes().takeIf { it >= 0L }
        val transmittedBytes = TrafficStats.getTotalTxBytes().takeIf { it >= 0L }
        val totalTrafficBytes = if (receivedBytes != null && transmittedBytes != null) {
            receivedBytes to transmittedBytes
        } else {
            null
        }
        val (normalizedReceivedBytes, normalizedTransmittedBytes) =
            mobileTrafficBytes
                ?: interfaceTrafficBytes
                ?: totalTrafficBytes
                ?: (
                    TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L) to
                        TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
                    )
        val sourceKey = when {
            mobileTrafficBytes != null -> "mobile"
            // The key includes the interface name, so moving to another interface also counts as a
            // source switch.
            interfaceTrafficBytes != null -> "interface:$trafficInterfaceName"
            totalTrafficBytes != null -> "total"
            else -> "uid"
        }
        return NetworkTrafficCounters(
            elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
            receivedBytes = normalizedReceivedBytes,
            transmittedBytes = normalizedTransmittedBytes,
            sourceKey = sourceKey,
        )
    }


    /**
     * Null when there is no manager, no active network, no link properties or when the call
     * throws.
     */
    private fun refreshTrafficInterfaceName() {
        activeTrafficInterfaceName =
            connectivityManager?.let { manager ->
                runCatching {
                    manager
                        .activeNetwork
                        ?.let(manager::getLinkProperties)
                        ?.interfaceName
                }.getOrNull()
            }
    }


    private fun readLong(pathValue: String): Long? = runCatching { File(pathValue).readText().trim().toLongOrNull() }.getOrNull()

    /**
     * Reads the received and transmitted byte counters of a network interface, falling back
     * to /proc/net/dev when the sysfs statistics are not readable.
     */
    private fun readInterfaceTrafficCounters(interfaceName: String): Pair<Long, Long>? {
        fun readLong(path: String): Long? =
            runCatching { File(path).readText().trim().toLongOrNull() }.getOrNull()

        // Both sysfs counters must parse; if either fails, both values come from /proc/net/dev
        // instead.
        val rxBytes = readLong("/sys/class/net/$interfaceName/statistics/rx_bytes")
        val txBytes = readLong("/sys/class/net/$interfaceName/statistics/tx_bytes")
        if (rxBytes != null && txBytes != null) {
            return rxBytes to txBytes
        }
        return runCatching {
            File("/proc/net/dev").bufferedReader().use { reader ->
                reader.lineSequence().firstNotNullOfOrNull { line ->
                    val separator = line.indexOf(':')
                    // Lines without a colon, such as the headers, and lines for other interfaces
                    // are skipped. Example: "wlan0: 1000 5 0 0 0 0 0 0 2000 …" gives 1000 received
                    // and 2000 transmitted.
                    if (separator < 0 || line.substring(0, separator).trim() != interfaceName) {
                        return@firstNotNullOfOrNull null
                    }
                    // Field 0 holds the received bytes, field 8 the transmitted bytes.
                    val fields = line.substring(separator + 1).trim().split(Regex("\\s+"))
                    val rx = fields.getOrNull(0)?.toLongOrNull() ?: return@firstNotNullOfOrNull null
                    val tx = fields.getOrNull(8)?.toLongOrNull() ?: return@firstNotNullOfOrNull null
                    rx to tx
                }
            }
        }.getOrNull()
    }

    private fun Boolean?.orFalse(): Boolean = this == true

    /**
     * False for null. True when any shown cell, or any nearby-scan cell wrapped as a neighbor
     * DisplayCell to reuse its formatting, shows an SNR other than "-" or "0".
     */
    internal fun NetworkSnapshot?.hasReadableSnr(): Boolean {
        if (this == null) return false
        val primaryReadable = cells.any { cell ->
            cell.snrDisplay != "-" && cell.snrDisplay != "0"
        }
        val neighborReadable = nearbyScanCells.any { cell ->
            DisplayCell(
                raw = cell.raw,
                role = CellRole.NEIGHBOR,
                band = cell.band,
            ).snrDisplay.let { display ->
                display != "-" && display != "0"
            }
        }
        return primaryReadable || neighborReadable
    }

    /**
     * Checks in priority order. No SIM, airplane mode and NR SA give UNAVAILABLE. WCDMA takes its
     * status from the network type. Then come idle hints after a Wi-Fi handoff or a CA release,
     * then evidence of an active connection. Non-data SIMs and frames with no timing advance
     * evidence settle through settleRrcIdleStatus. Each branch updates the per-SIM maps that the
     * next call reads.
     */
    private fun NetworkSnapshot.resolveRrcStatus(
        subscriptionId: Int?,
        isNonDataSim: Boolean
    ): RrcDisplayStatus {
        if (subscriptionId == null) return RrcDisplayStatus.UNAVAILABLE
        if (isAirplaneModeOn) {
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription.remove(subscriptionId)
            return RrcDisplayStatus.UNAVAILABLE
        }
        if (rat == RadioAccessTechnology.NR_SA) {
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription.remove(subscriptionId)
            return RrcDisplayStatus.UNAVAILABLE
        }
        if (rat == RadioAccessTechnology.WCDMA) {
            val resolved = when (wcdmaNetworkType) {
                null -> RrcDisplayStatus.UNAVAILABLE
                else -> if (wcdmaNetworkType.isRrcConnected) RrcDisplayStatus.CONNECTED
                else RrcDisplayStatus.IDLE
            }
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription[subscriptionId] = resolved
            return resolved
        }

        val hasActiveRrcEvidence = hasActiveRrcConnectionEvidence()
        val previousStatus = rrcStatusBySubscription[subscriptionId]
            ?: RrcDisplayStatus.UNAVAILABLE

        // The CA-release hint counts only after some status has already been shown, so a first
        // frame never starts as IDLE because of it.
        if (isLikelyRrcIdleAfterWifiHandoff ||
            (isLikelyRrcIdleAfterCaRelease &&
                previousStatus != RrcDisplayStatus.UNAVAILABLE)
        ) {
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription[subscriptionId] = RrcDisplayStatus.IDLE
            return RrcDisplayStatus.IDLE
        }

        if (hasActiveRrcEvidence) {
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription[subscriptionId] = RrcDisplayStatus.CONNECTED
            return RrcDisplayStatus.CONNECTED
        }

        // Non-data SIMs skip the timing advance logic entirely.
        if (isNonDataSim) {
            return settleRrcIdleStatus(subscriptionId, previousStatus)
        }

        val primaryRaw = cells.firstOrNull { it.role == CellRole.PRIMARY }?.raw
        val taValue = primaryRaw?.timingAdvance
        // A timing advance of 0..1281 counts as connected, while 0, 1282 and Int.MAX_VALUE count
        // as zero or unknown, so 0 falls into both.
        val taConnected = taValue != null && taValue in 0..1281
        val zeroOrUnknownTa = taValue == 0 || taValue == 1282 || taValue == Int.MAX_VALUE
        var taEvidence = taReportingBySubscription[subscriptionId] ?: TaReportingEvidence()
        // A nonzero value in range marks timing advance as reported for this SIM for good and
        // resets the streak. Before that, the streak only grows on zero or unknown readings.
        if (taValue != null && taValue in 1..1281) {
            taEvidence = TaReportingEvidence(
                hasObservedNonZeroValue = true,
                consecutiveZeroOrUnavailableValues = 0,
            )
        } else if (!taEvidence.hasObservedNonZeroValue && zeroOrUnknownTa) {
            taEvidence = taEvidence.copy(
                consecutiveZeroOrUnavailableValues =
                    taEvidence.consecutiveZeroOrUnavailableValues + 1,
            )
        }
        taReportingBySubscription[subscriptionId] = taEvidence
        val resolved = when {
            // Checked before taConnected. Example: with timing advance 0 on every read and never a
            // nonzero one, reads 1 to 9 show CONNECTED and the tenth shows UNAVAILABLE.
            !taEvidence.hasObservedNonZeroValue && taEvidence.consecutiveZeroOrUnavailableValues >= 10 -> {
                rrcIdleObservationsBySubscription.remove(subscriptionId)
                RrcDisplayStatus.UNAVAILABLE
            }

            taConnected -> {
                rrcIdleObservationsBySubscription.remove(subscriptionId)
                RrcDisplayStatus.CONNECTED
            }

            // No timing advance but an earlier status: this settles toward IDLE, and
            // settleRrcIdleStatus stores its own result, so the store below is skipped.
            previousStatus != RrcDisplayStatus.UNAVAILABLE -> {
                return settleRrcIdleStatus(subscriptionId, previousStatus)
            }

            else -> RrcDisplayStatus.UNAVAILABLE
        }
        rrcStatusBySubscription[subscriptionId] = resolved
        return resolved
    }

    /**
     * Counts idle-looking reads in a row per SIM. A SIM that was CONNECTED stays CONNECTED until
     * RRC_IDLE_CONFIRMATION_COUNT (2) such reads; any other previous status moves to IDLE at once.
     * Example: after CONNECTED, the first idle read keeps CONNECTED (count 1) and the second shows
     * IDLE.
     */
    private fun settleRrcIdleStatus(
        subscriptionId: Int,
        previousStatus: RrcDisplayStatus
    ): RrcDisplayStatus {
        val observations = (rrcIdleObservationsBySubscription[subscriptionId] ?: 0) + 1
        rrcIdleObservationsBySubscription[subscriptionId] = observations
        val resolved = if (
            previousStatus == RrcDisplayStatus.CONNECTED &&
                observations < RRC_IDLE_CONFIRMATION_COUNT
        ) {
            RrcDisplayStatus.CONNECTED
        } else {
            RrcDisplayStatus.IDLE
        }
        rrcStatusBySubscription[subscriptionId] = resolved
        return resolved
    }

    /**
     * Stops speed tests, releases the notifier, unregisters the callback and closes every reader
     * before the base cleanup. Unregistering runs inside runCatching because registration may have
     * failed.
     */
    override fun onCleared() {
        stopContinuousSpeedTests()
        foregroundAlertNotifier.release()
        runCatching { connectivityManager?.unregisterNetworkCallback(defaultNetworkCallback) }
        reader.close()
        databaseReaders.values.forEach(TelephonyReader::close)
        databaseReaders.clear()
        super.onCleared()
    }

    /**
     * Skipped during replay. While another pass is still running, this call returns without
     * recording anything, not even the displayed SIM's snapshot.
     */
    private fun refreshOtherSubscriptions(
        displayedSnapshot: NetworkSnapshot?,
        subscriptions: List<SimSubscription>,
        displayedSubscriptionId: Int?,
        defaultDataSubscriptionId: Int?,
        persistToRoom: Boolean
    ) {
        if (replayActive) return
        val otherSubscriptions = subscriptions.filter { other -> other.subscriptionId != displayedSubscriptionId }
        val snapshots = displayedSnapshot?.let {
            mutableListOf(
                DatabaseSnapshot(
                    it,
                    displayedSubscriptionId
                )
            )
        } ?: mutableListOf()

        // With no other subscriptions, other-SIM snapshots are cleared at once and only the displayed
        // snapshot is recorded, on the calling thread.
        if (otherSubscriptions.isEmpty()) {
            _state.value = _state.value.copy(otherSimSnapshots = emptyMap())
            if (persistToRoom && !replayActive && snapshots.isNotEmpty()) {
                // Database errors are caught here so they can't fail the live refresh that called
                // this.
                runCatching { stationDatabaseRepository.recordAll(snapshots, System.currentTimeMillis()) }
            }
            return
        }

        if (!databaseRefreshInProgress.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            // Reads each other SIM, updates otherSimSnapshots and records the batch; its finally
            // block releases databaseRefreshInProgress.
            refreshOtherSubscriptions(otherSubscriptions, persistToRoom, snapshots, defaultDataSubscriptionId)
        }
    }

    /**
     * The previous snapshot is used only if it has the same PLMN. LTE and NR cells are matched by
     * identity and cleaned by suppressTransientPeak. The cleaned LTE values are then copied into
     * the shown and nearby-scan cells so they agree with allLteCells; NR changes stay in
     * allNrCells only.
     */
    private fun suppressTransientSignalPeaks(
        current: NetworkSnapshot,
        previous: NetworkSnapshot?,
    ): NetworkSnapshot {
        val comparablePrevious = previous?.takeIf { it.plmn == current.plmn }
        val previousLte = comparablePrevious?.allLteCells.orEmpty().associateBy(::lteSignalIdentity)
        val allLteCells = current.allLteCells.map { cell ->
            suppressTransientPeak(cell, previousLte[lteSignalIdentity(cell)])
        }
        val allLteByIdentity = allLteCells.associateBy(::lteSignalIdentity)
        val previousNr = comparablePrevious?.allNrCells.orEmpty().associateBy(::nrSignalIdentity)
        val allNrCells = current.allNrCells.map { cell ->
            suppressTransientPeak(cell, previousNr[nrSignalIdentity(cell)])
        }

        return current.copy(
            cells = current.cells.map { cell ->
                val stableRaw = allLteByIdentity[lteSignalIdentity(cell.raw)]
                if (stableRaw == null) cell else cell.copy(raw = stableRaw)
            },
            allLteCells = allLteCells,
            allNrCells = allNrCells,
            nearbyScanCells = current.nearbyScanCells.map { cell ->
                val stableRaw = allLteByIdentity[lteSignalIdentity(cell.raw)]
                if (stableRaw == null) cell else cell.copy(raw = stableRaw)
            },
        )
    }

    // An RSRP of -44 or an RSRQ of -3 is dropped unless the previous RSRP was already in -60..-45.
    private fun suppressTransientPeak(
        current: RawLteCell,
        previous: RawLteCell?,
    ): RawLteCell = current.copy(
        rsrp = current.rsrp.takeUnless { value ->
            value == -44 && !rsrpWasAlreadyVeryStrong(previous)
        },
        rsrq = current.rsrq.takeUnless { value ->
            value == -3 && !rsrpWasAlreadyVeryStrong(previous)
        },
    )

    /**
     * Same rule as the LTE version, applied to SS-RSRP and SS-RSRQ. Example: a previous SS-RSRP of
     * -50 lets a new -44 through, while a previous -70 or no matching cell turns it into null.
     */
    private fun suppressTransientPeak(
        current: RawNrCell,
        previous: RawNrCell?,
    ): RawNrCell = current.copy(
        ssRsrp = current.ssRsrp.takeUnless { value ->
            value == -44 && !ssRsrpWasAlreadyVeryStrong(previous)
        },
        ssRsrq = current.ssRsrq.takeUnless { value ->
            value == -3 && !ssRsrpWasAlreadyVeryStrong(previous)
        },
    )

    /**
     * A missing previous cell or a null RSRP counts as not strong.
     */
    private fun rsrpWasAlreadyVeryStrong(value: RawLteCell?): Boolean {
        val rsrp = value?.rsrp ?: return false
        return rsrp in -60..-45
    }

    private fun ssRsrpWasAlreadyVeryStrong(value: RawNrCell?): Boolean {
        val ssRsrp = value?.ssRsrp ?: return false
        return ssRsrp in -60..-45
    }

    /**
     * Keyed by SIM and cell identity, LteMetricHold chooses the RSRP and RSRQ to show from the raw
     * values and is then advanced with the raw values, not the retained ones. The retained values
     * are copied into the shown and nearby-scan cells.
     */
    private fun retainBrieflyUnavailableLteMetrics(
        current: NetworkSnapshot,
        subscriptionId: Int?,
    ): NetworkSnapshot {
        val seen = mutableSetOf<LteMetricHoldKey>()
        val allCells = current.allLteCells.map { raw ->
            val key = LteMetricHoldKey(subscriptionId, lteSignalIdentity(raw))
            seen += key
            val previous = lteMetricHoldHistory[key] ?: LteMetricHold()

            val retained = raw.copy(
                rsrp = previous.retainRsrp(raw.rsrp),
                rsrq = previous.retainRsrq(raw.rsrq),
            )
            lteMetricHoldHistory[key] = previous.next(raw.rsrp, raw.rsrq)
            retained
        }
        // Cells missing from this frame lose their hold at once, so a cell that disappears and
        // comes back starts with no held values.
        lteMetricHoldHistory.keys.retainAll(seen)
        val allByIdentity = allCells.associateBy(::lteSignalIdentity)

        return current.copy(
            cells = current.cells.map { display ->
                val retained = allByIdentity[lteSignalIdentity(display.raw)]
                if (retained == null) display else display.copy(raw = retained)
            },
            allLteCells = allCells,
            nearbyScanCells = current.nearbyScanCells.map { scan ->
                val retained = allByIdentity[lteSignalIdentity(scan.raw)]
                if (retained == null) scan else scan.copy(raw = retained)
            },
        )
    }

    /**
     * LTE cells are matched across frames by EARFCN, PCI, ECI and TAC; a change in any of them
     * makes a different cell.
     */
    private fun lteSignalIdentity(cell: RawLteCell): LteSignalIdentity =
        LteSignalIdentity(cell.earfcn, cell.pci, cell.eci, cell.tac)

    /**
     * NR cells match on NR-ARFCN and PCI only.
     */
    private fun nrSignalIdentity(cell: RawNrCell): NrSignalIdentity =
        NrSignalIdentity(cell.nrarfcn, cell.pci)

    // Neighbor cells whose RSRP and RSRQ stay unchanged for three samples in a row are hidden.
    private fun hideStaleNeighbors(
        current: NetworkSnapshot,
        subscriptionId: Int?,
    ): NetworkSnapshot {
        val seen = mutableSetOf<NeighborSignalKey>()
        val cells = current.cells.filter { cell ->
            if (cell.role != CellRole.NEIGHBOR) return@filter true

            val key = NeighborSignalKey(
                subscriptionId = subscriptionId,
                earfcn = cell.raw.earfcn,
                pci = cell.raw.pci,
                eci = cell.raw.eci,
                tac = cell.raw.tac,
            )
            seen += key
            val previous = neighborSignalHistory[key]
            // Example: a neighbor reported at -100/-12 on three reads in a row gets counts 1, 2
            // and 3 and is hidden on the third. Any change resets the count to 1 and shows it
            // again. Cells that aren't neighbors always pass.
            val unchangedCount = if (
                previous != null &&
                previous.rsrp == cell.raw.rsrp &&
                previous.rsrq == cell.raw.rsrq
            ) {
                previous.unchangedCount + 1
            } else {
                1
            }
            neighborSignalHistory[key] = NeighborSignalSample(
                rsrp = cell.raw.rsrp,
                rsrq = cell.raw.rsrq,
                unchangedCount = unchangedCount,
            )
            unchangedCount < STALE_NEIGHBOR_OBSERVATION_COUNT
        }
        // Entries for neighbors missing from this frame are dropped, so a returning neighbor
        // starts counting from 1.
        neighborSignalHistory.keys.retainAll(seen)
        return current.copy(cells = cells)
    }

    /**
     * Append an event to the on-disk log. Silently a no-op while writes
     * are not allowed.
     */
    internal fun appendEvent(
        type: NetworkEventType,
        now: Long = System.currentTimeMillis(),
        detail: String = "",
    ) {
        if (!licenseAllowsWrites) return
        eventLogRepository.append(NetworkEvent(type = type, occurredAtMillis = now, detail = detail))
    }

    /**
     * Paces writes against the time since construction. Each block adds to the scheduled total,
     * and the caller waits until the elapsed time reaches scheduled bytes divided by the rate. A
     * null limit never waits. The total is cumulative, so after a slow stretch blocks go out
     * without waiting until the average catches up. Example: at 8 Mbit/s (1,000,000 B/s), 62
     * blocks of 16,384 bytes are due at about 1.016 s.
     */
    internal class TransferRateLimiter(megabitsPerSecond: Int?) {
        // 1 Mbit/s is 125,000 bytes per second.
        private val bytesPerSecond = megabitsPerSecond?.let { it.toLong() * BYTES_PER_MEGABIT }
        private val startedAtNanos = System.nanoTime()
        private var scheduledBytes = 0L

        suspend fun awaitNextBlock(byteCount: Int) {
            val rate = bytesPerSecond ?: return
            scheduledBytes += byteCount
            val targetElapsedNanos = scheduledBytes * NANOS_PER_SECOND / rate
            val waitNanos = targetElapsedNanos - (System.nanoTime() - startedAtNanos)
            // The wait is rounded up to whole milliseconds, so it never wakes early. Example:
            // 1,500,000 ns gives a 2 ms delay.
            if (waitNanos > 0) delay((waitNanos + 999_999L) / NANOS_PER_MILLISECOND)
        }
    }

    private companion object {
        private const val TCP_PING_FAILED = -1
        private const val FTP_SPEED_TEST_HOST = "ftp.speed.hinet.net"
        private const val FTP_SPEED_TEST_USER = "ftp"
        private const val FTP_SPEED_TEST_PASSWORD = "ftp"
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val NANOS_PER_SECOND = 1_000_000_000L
        const val MINUTE_MILLIS = 60_000L
        internal const val SPEED_TEST_BUFFER_BYTES = 4 * 1024
        internal const val SPEED_TEST_RETRY_DELAY_MILLIS = 3_000L
        internal const val SPEED_TEST_RECONNECT_DELAY_MILLIS = 250L
        const val STALE_NEIGHBOR_OBSERVATION_COUNT = 3
        const val RRC_IDLE_CONFIRMATION_COUNT = 2
        internal const val DNS_PORT = 53
        const val FTP_PORT = 21
        const val FTP_UPLOAD_CHUNK_BYTES = 16_384
        /**
         * Used both as the connect timeout and as the FTP socket read timeout.
         */
        const val NETWORK_TIMEOUT_MILLIS = 10_000
        const val BYTES_PER_MEGABIT = 125_000L
        internal const val DEFAULT_RRC_PING_ADDRESS = "8.8.8.8"
        const val HINET_DOWNLOAD_URL = "http://http.speed.hinet.net/test_9216m.zip"
        const val HINET_FTP_HOST = "ftp.speed.hinet.net"
        const val RATE_LIMITED_DOWNLOAD_URL = "https://sgp.proof.ovh.net/files/10Gb.dat"
        /**
         * The counter poll interval below is shorter than this, so counters are read several times
         * per sample.
         */
        internal const val NETWORK_SPEED_CHART_INTERVAL_MILLIS = 1_000L
        const val NETWORK_SPEED_COUNTER_POLL_INTERVAL_MILLIS = 250L

        // Parses the "(h1,h2,h3,h4,p1,p2)" address of an FTP PASV reply.
        val FTP_PASSIVE_ADDRESS =
            Regex("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)")
    }
}
