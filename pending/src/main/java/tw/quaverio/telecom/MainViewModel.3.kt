package tw.quaverio.telecom

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds live-network state, replay state and the background jobs for RRC pings and continuous
 * speed tests. Replay and a Wi-Fi default network both turn off the live probes.
 */
class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val settingsRepository = AppSettingsRepository(application)
    private val eventLogRepository = EventLogRepository(application)

    @Volatile
    private var replayActive: Boolean = false

    @Volatile
    private var replayPreparing: Boolean = false

    private var replayPreparationJob: Job? = null
    private var replayStationSolveJob: Job? = null
    private var replayStationSolveGeneration: Long = 0L
    /**
     * Guards the replay jobs and generation so that beginFreshUiSession resets them as one step.
     */
    private val replayStateLock = Any()

    @Volatile
    private var suppressNextLiveSideEffects: Boolean = false

    @Volatile
    private var previousSnapshot: NetworkSnapshot? = null
    private var rrcPingJob: Job? = null
    private val foregroundAlertEvaluator = NetworkAlertEvaluator()
    private val visibleEventEvaluator = NetworkEventEvaluator()
    private val dataSoundEventEvaluator = NetworkEventEvaluator()
    private val dataSoundEvaluator = NetworkSoundEvaluator()
    private val neighborSignalHistory: MutableMap<NeighborSignalKey, NeighborSignalSample> = mutableMapOf()
    private val lteMetricHoldHistory: MutableMap<LteMetricHoldKey, LteMetricHold> = mutableMapOf()
    private val rrcStatusBySubscription: ConcurrentHashMap<Int, RrcDisplayStatus> = ConcurrentHashMap()
    private val taReportingBySubscription: ConcurrentHashMap<Int, TaReportingEvidence> = ConcurrentHashMap()
    private val rrcIdleObservationsBySubscription: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()
    private val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())
    private val _rrcPingMs: MutableStateFlow<Int?> = MutableStateFlow(null)
    private val _pingAddressVerification: MutableStateFlow<PingAddressVerificationState> =
        MutableStateFlow(PingAddressVerificationState())
    private var continuousDownloadSpeedTestJob: Job? = null
    private var continuousUploadSpeedTestJob: Job? = null

    /**
     * Drops all replay state and per-subscription history, so the next live snapshot is compared
     * against nothing.
     */
    fun beginFreshUiSession() {
        synchronized(replayStateLock) {
            NrNsaBandNoticeSession.reset()
            replayPreparationJob?.cancel()
            replayPreparationJob = null
            replayStationSolveJob?.cancel()
            replayStationSolveJob = null
            // Bumped so that any solve result tagged with an earlier generation no longer matches
            // the current one.
            replayStationSolveGeneration += 1L
            replayPreparing = false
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
        // Runs after the lock is released, once the replay state has been cleared.
        MapLocationRecorder.beginLiveMapSession()
    }

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // Reads the settings before and after the update so the retention is pushed to the event
        // log only when it actually changed.
        val previous = settings.value
        settingsRepository.update(transform)
        val next = settings.value
        if (previous.eventRetention != next.eventRetention) {
            viewModelScope.launch(Dispatchers.IO) {
                eventLogRepository.setRetention(next.eventRetention.days)
            }
        }
    }


    @Volatile
    private var licenseAllowsWrites: Boolean = false

    /**
     * Revoking stops map recording and distant-station alerts at once. Granting reconfigures
     * nothing until configureMapLocationTracking runs again.
     */
    fun setLicenseAllowsWrites(allowsWrites: Boolean) {
        licenseAllowsWrites = allowsWrites
        if (!allowsWrites) {
            val currentSettings = settings.value
            MapLocationRecorder.configure(
                context = getApplication<Application>(),
                enabled = false,
                mapStationEstimationEnabled = currentSettings.mapStationPositionEstimationEnabled,
                stationSampleIntervalMs = 1_000L * currentSettings.dataRefreshIntervalSeconds,
                distantStationAlertEnabled = false
            )
        }
    }

    fun configureMapLocationTracking(locationAllowed: Boolean, appIsVisible: Boolean) {
        val currentSettings = settings.value
        // In ALWAYS mode tracking continues in the background. In any other mode it runs only
        // while the app is visible.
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
            mapStationEstimationEnabled = currentSettings.mapStationPositionEstimationEnabled,
            stationSampleIntervalMs = 1_000L * currentSettings.dataRefreshIntervalSeconds,
            distantStationAlertEnabled = currentSettings.mapLocationTrackingEnabled &&
                currentSettings.notifyDistantStation
        )
    }

    fun measureRrcPing() {
        if (replayActive) return
        if (currentWifiDefaultNetwork()) {
            stopRrcKeepAlive()
            return
        }
        // At most one ping runs at a time, and a call made while one is active is ignored.
        if (rrcPingJob?.isActive == true) return
        rrcPingJob = viewModelScope.launch(Dispatchers.IO) {
            // Replay or Wi-Fi may have started since the call was made, so both are checked again
            // before measuring.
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
            val reachabilityMs = measureTcp53Reachability(endpoint)
            // The measurement blocks, so the result is discarded if replay or Wi-Fi became active
            // while it ran.
            if (replayActive || currentWifiDefaultNetwork()) {
                if (currentWifiDefaultNetwork()) stopRrcKeepAlive()
                return@launch
            }
            _rrcPingMs.value = reachabilityMs
        }
    }

    fun clearRrcPing() {
        rrcPingJob?.cancel()
        rrcPingJob = null
        // A null value means no measurement is shown.
        _rrcPingMs.value = null
    }

    fun verifyAndSaveCustomRrcPingAddress(address: String) {
        val endpoint = address.trim()
        // Only a literal IP address is accepted, so no hostname is ever resolved here.
        if (!endpoint.isLiteralIpAddress()) {
            _pingAddressVerification.value = PingAddressVerificationState(
                message = "請輸入有效的 IP 位址。",
                isReachable = false
            )
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _pingAddressVerification.value = PingAddressVerificationState(inProgress = true)
            val latency = measureTcp53Reachability(endpoint)
            // A negative latency means the endpoint could not be reached. In that case the saved
            // address is left unchanged.
            if (latency >= 0) {
                settingsRepository.update { it.copy(customRrcPingAddress = endpoint) }
                _pingAddressVerification.value = PingAddressVerificationState(
                    message = "測試成功（$latency ms），已套用。",
                    isReachable = true
                )
            } else {
                _pingAddressVerification.value = PingAddressVerificationState(
                    message = "測試失敗，未修改目前設定。",
                    isReachable = false
                )
            }
        }
    }

    fun configureContinuousSpeedTests(
        downloadEnabled: Boolean,
        downloadRateLimit: SpeedTestRateLimit,
        downloadDurationMinutes: Int,
        uploadEnabled: Boolean,
        uploadRateLimit: SpeedTestRateLimit,
        uploadDurationMinutes: Int
    ) {
        // Both directions stop together under replay or Wi-Fi, whatever the enabled flags say.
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

    private fun startContinuousDownloadSpeedTest(durationMinutes: Int, rateLimit: SpeedTestRateLimit) {
        // Any running job is cancelled first, so there is only one job per direction and a
        // repeated call restarts it with the new parameters.
        continuousDownloadSpeedTestJob?.cancel()
        continuousDownloadSpeedTestJob = viewModelScope.launch(Dispatchers.IO) {
            runContinuousDownloadSpeedTest(durationMinutes, rateLimit, this@MainViewModel)
        }
    }

    private fun stopContinuousDownloadSpeedTest() {
        continuousDownloadSpeedTestJob?.cancel()
        continuousDownloadSpeedTestJob = null
    }

    private fun startContinuousUploadSpeedTest(durationMinutes: Int, rateLimit: SpeedTestRateLimit) {
        continuousUploadSpeedTestJob?.cancel()
        continuousUploadSpeedTestJob = viewModelScope.launch(Dispatchers.IO) {
            runContinuousUploadSpeedTest(durationMinutes, rateLimit, this@MainViewModel)
        }
    }

    private fun stopContinuousUploadSpeedTest() {
        continuousUploadSpeedTestJob?.cancel()
        continuousUploadSpeedTestJob = null
    }

    private fun disableContinuousSpeedTestsForWifi() {
        val currentSettings = settingsRepository.settings.value
        // Returns early so that settings are not written when both tests are already off.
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
}
