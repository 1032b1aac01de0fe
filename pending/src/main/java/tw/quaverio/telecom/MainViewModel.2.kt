package tw.quaverio.telecom

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    @Volatile
    private var activeTrafficInterfaceName: String? = null
    private var continuousDownloadSpeedTestJob: Job? = null
    private var continuousUploadSpeedTestJob: Job? = null

    @Volatile
    private var debugReportRequested = false

    @Volatile
    private var previousSnapshot: NetworkSnapshot? = null

    @Volatile
    private var replayActive = false
    private var replayPreparationJob: Job? = null

    @Volatile
    private var replayPreparing = false
    private var replayStationSolveGeneration = 0L
    private var replayStationSolveJob: Job? = null

    @Volatile
    private var requestedSubscriptionId: Int? = null
    private var rrcPingJob: Job? = null

    @Volatile
    private var suppressNextLiveSideEffects = false
    private val startupRemoteCheckStarted = AtomicBoolean(false)
    private val startupAnnouncementConsumed = AtomicBoolean(false)
    private val _startupRemoteCheck = MutableStateFlow(StartupRemoteCheckState())
    internal val startupRemoteCheck: StateFlow<StartupRemoteCheckState> =
        _startupRemoteCheck.asStateFlow()
    private val reader = TelephonyReader(application)
    private val settingsRepository = AppSettingsRepository(application)
    private val eventLogRepository = NetworkEventStore.repository(application)
    internal val stationDatabaseRepository = StationDatabaseStore.repository(application)
    private val foregroundAlertEvaluator = NetworkAlertEvaluator()
    private val foregroundAlertNotifier = NetworkAlertNotifier(application)
    private val visibleEventEvaluator = NetworkEventStore.evaluator
    internal val dataSoundEventEvaluator = NetworkEventEvaluator()
    internal val dataSoundEvaluator = NetworkSoundEvaluator()
    internal val foregroundSoundPlayer = NetworkSoundPlayer(application)
    private val refreshInProgress = AtomicBoolean(false)
    internal val databaseRefreshInProgress = AtomicBoolean(false)
    private var coldStartSplashConsumed = false

    @Volatile
    private var licenseAllowsWrites = true
    private val databaseReaders = ConcurrentHashMap<Int, TelephonyReader>()
    private val replayStateLock = Any()
    private val neighborSignalHistory: MutableMap<NeighborSignalKey, NeighborSignalSample> =
        mutableMapOf()
    private val lteMetricHoldHistory: MutableMap<LteMetricHoldKey, LteMetricHold> =
        mutableMapOf()
    private val rrcStatusBySubscription = ConcurrentHashMap<Int, RrcDisplayStatus>()
    private val taReportingBySubscription = ConcurrentHashMap<Int, TaReportingEvidence>()
    private val rrcIdleObservationsBySubscription = ConcurrentHashMap<Int, Int>()

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    val settings: StateFlow<AppSettings> = settingsRepository.getSettings()

    val events: StateFlow<List<NetworkEvent>> = eventLogRepository.getEvents()

    val databaseStations: StateFlow<List<StoredStation>> =
        stationDatabaseRepository.getStations()

    private val _networkSpeed = MutableStateFlow(NetworkSpeedUiState())
    val networkSpeed: StateFlow<NetworkSpeedUiState> = _networkSpeed.asStateFlow()

    private val _rrcPingMs = MutableStateFlow<Int?>(null)
    val rrcPingMs: StateFlow<Int?> = _rrcPingMs.asStateFlow()

    private val _pingAddressVerification =
        MutableStateFlow(PingAddressVerificationState())
    val pingAddressVerification: StateFlow<PingAddressVerificationState> =
        _pingAddressVerification.asStateFlow()

    private val _rrcKeepAliveActive = MutableStateFlow(false)
    val rrcKeepAliveActive: StateFlow<Boolean> = _rrcKeepAliveActive.asStateFlow()
    private val connectivityManager =
        application.getSystemService(ConnectivityManager::class.java)
    /**
     * This is read once at construction; later changes arrive through the default network
     * callback.
     */
    private val _isWifiDefaultNetwork = MutableStateFlow(currentWifiDefaultNetwork())
    val isWifiDefaultNetwork: StateFlow<Boolean> = _isWifiDefaultNetwork.asStateFlow()

    // Any change of the default network may switch the traffic interface and the Wi-Fi state.
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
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

    init {
        // The retention period uses the settings value current when this coroutine runs.
        viewModelScope.launch(Dispatchers.IO) {
            stationDatabaseRepository.initialize()
            eventLogRepository.initializeRetention(
                settingsRepository.getSettings().value.eventRetention.days,
            )
        }
        ReplayHistoryStore.initialize(application)
        beginFreshUiSession()
        if (currentWifiDefaultNetwork()) {
            disableContinuousSpeedTestsForWifi()
        }
        // This sets the interface name before the callback exists, so it has a value even if the
        // connectivity manager is null or registration fails.
        refreshTrafficInterfaceName()
        // A failed registration is swallowed, leaving the startup values in place with no later
        // updates.
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(defaultNetworkCallback)
        }
        startNetworkSpeedSampling()
    }

    /**
     * The first call reports whether onboarding was completed; every later call returns false, so
     * the splash decision is made once.
     */
    fun consumeColdStartSplash(onboardingCompletedAtLaunch: Boolean): Boolean {
        if (coldStartSplashConsumed) return false
        coldStartSplashConsumed = true
        return onboardingCompletedAtLaunch
    }

    fun checkStartupRemoteConfigOnce() {
        // Only the first call launches the check; every later call returns at once, so the check
        // runs at most once for each view model.
        if (!startupRemoteCheckStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            val config = AppUpdateRepository.checkAtStartup(getApplication<Application>())
            _startupRemoteCheck.value = StartupRemoteCheckState(true, config)
        }
    }

    fun consumeStartupAnnouncement(): String? {
        // Only the first call can return an announcement; every later call gets null.
        if (!startupAnnouncementConsumed.compareAndSet(false, true)) return null
        return _startupRemoteCheck.value.config?.announcementToShow
    }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val NANOS_PER_SECOND = 1_000_000_000L
        const val MINUTE_MILLIS = 60_000L
        /**
         * This is 4 * 1024 = 4,096 bytes.
         */
        internal const val SPEED_TEST_BUFFER_BYTES = 4 * 1024
        internal const val SPEED_TEST_RETRY_DELAY_MILLIS = 3_000L
        internal const val SPEED_TEST_RECONNECT_DELAY_MILLIS = 250L
        const val STALE_NEIGHBOR_OBSERVATION_COUNT = 3
        const val RRC_IDLE_CONFIRMATION_COUNT = 2
        internal const val DNS_PORT = 53
        const val FTP_PORT = 21
        /**
         * This is 16 * 1024 bytes.
         */
        const val FTP_UPLOAD_CHUNK_BYTES = 16_384
        /**
         * This is 10 seconds.
         */
        const val NETWORK_TIMEOUT_MILLIS = 10_000
        /**
         * One megabit is 1,000,000 bits, which is 125,000 bytes; for example 2,500,000 bytes in
         * one second is 20 Mbit/s.
         */
        const val BYTES_PER_MEGABIT = 125_000L
        internal const val DEFAULT_RRC_PING_ADDRESS = "8.8.8.8"
        const val HINET_DOWNLOAD_URL = "http://http.speed.hinet.net/test_9216m.zip"
        const val HINET_FTP_HOST = "ftp.speed.hinet.net"
        const val RATE_LIMITED_DOWNLOAD_URL = "https://sgp.proof.ovh.net/files/10Gb.dat"
        internal const val NETWORK_SPEED_CHART_INTERVAL_MILLIS = 1_000L
        /**
         * Four counter polls fall within each one-second chart interval (1,000 / 250).
         */
        const val NETWORK_SPEED_COUNTER_POLL_INTERVAL_MILLIS = 250L

        // Parses the "(h1,h2,h3,h4,p1,p2)" address of an FTP PASV reply.
        val FTP_PASSIVE_ADDRESS =
            Regex("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)")
    }
}
