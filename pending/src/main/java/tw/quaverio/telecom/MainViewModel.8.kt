package tw.quaverio.telecom

import android.app.Application
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile private var requestedSubscriptionId: Int? = null
    @Volatile private var suppressNextLiveSideEffects = false

    @Volatile private var replayActive = false

    @Volatile private var replayPreparing = false

    @Volatile private var licenseAllowsWrites = false

    private val refreshInProgress = AtomicBoolean(false)

    private val databaseReaders = ConcurrentHashMap<Int, TelephonyReader>()

    private val replayStateLock = Any()

    private val _state = MutableStateFlow(AppUiState())

    fun refresh(hasPermissions: Boolean) {
        if (replayActive || replayPreparing) return
        // Only one refresh runs at a time. A call made while one is running is dropped, not
        // queued.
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
            // Rethrown so that cancelling viewModelScope is not swallowed by the Throwable catch
            // below.
            throw cancellation
        } catch (throwable: Throwable) {
            // A failed read is only logged; the previous state stays shown.
            Log.e("QuaverioTelecom", "Live telephony refresh failed", throwable)
        } finally {
            // Cleared before the re-call below, or that call would fail the compareAndSet and be
            // dropped.
            refreshInProgress.set(false)
            val requestedId = requestedSubscriptionId
            // A different SIM was requested while this run was resolving. Refresh again so the
            // requested SIM is shown.
            if (requestedId != null && finishedSubscriptionId != null && requestedId != finishedSubscriptionId) {
                refresh(hasPermissions)
            }
        }
    }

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
        // No listed subscription and no valid default data SIM is treated as airplane mode.
        val isAirplaneModeOn = activeSubscriptionIds.isEmpty()

        // If a SIM disappears or its subscription changes during a live refresh,
        // close only readers owned by inactive subscriptions. Preserve the reader
        // for any shared default-data selection.
        databaseReaders.entries
            .filterNot { it.key in activeSubscriptionIds }
            .forEach { (subscriptionId, staleReader) ->
                if (databaseReaders.remove(subscriptionId, staleReader)) {
                    // The reader is closed only if the map still held this same instance, so a
                    // reader swapped in meanwhile stays open.
                    staleReader.close()
                }
            }

        // The requested SIM is used if still active, then the default data SIM, then the first
        // listed. This may be null when nothing is active.
        val actualSubscriptionId = requestedSubscriptionId
            ?.takeIf { it in activeSubscriptionIds }
            ?: defaultDataSubscriptionId
                ?: subscriptions.firstOrNull()?.subscriptionId
        val isNonDataSimSelected = actualSubscriptionId != null &&
            defaultDataSubscriptionId != null &&
            actualSubscriptionId != defaultDataSubscriptionId

        onSubscriptionResolved(actualSubscriptionId)
        // A requested SIM that is no longer active falls back to the resolved one.
        if (requestedSubscriptionId != null && requestedSubscriptionId !in activeSubscriptionIds) {
            requestedSubscriptionId = actualSubscriptionId
        }
        val liveTelephony = if (hasPermissions) {
            // The result is null if the snapshot is not ready in time: 5 s in airplane mode, 3 s
            // otherwise.
            withTimeoutOrNull(if (isAirplaneModeOn) 5_000L else 3_000L) {
                freshSnapshot(actualSubscriptionId, isAirplaneModeOn)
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
                    suppressTransientSignalPeaks(it, previousState.snapshot)
                        .hideStaleNeighbors(actualSubscriptionId),
                    actualSubscriptionId
                )
            }
        }
        // Replay may have started while the snapshot was awaited. Nothing from this run is
        // published then.
        if (replayActive || replayPreparing) return
        // On a timeout with SIMs active, the previous snapshot stays. With raw mode on, its modem
        // channels are emptied and a note is added.
        val observedTelephony = if (isAirplaneModeOn || liveTelephonyAfterTransport != null) {
            liveTelephonyAfterTransport
        } else {
            previousState.snapshot?.let {
                if (AdvancedRadioRepository.get(getApplication()).state.value.rawEnabled) {
                    withDirectModemChannels(
                        it,
                        emptyList(),
                        "本次讀取逾時；不沿用舊載波或推測資料"
                    )
                } else {
                    it
                }
            }
        }
        val testedRrcStatus = if (isAirplaneModeOn || liveTelephonyAfterTransport?.isAirplaneModeOn == true) {
            stopRrcKeepAlive()
            RrcDisplayStatus.UNAVAILABLE
        } else {
            liveTelephonyAfterTransport
                ?.takeIf { !it.isNearbyScanOnly }
                ?.let { resolveRrcStatus(it, actualSubscriptionId, isNonDataSimSelected) }
                ?: previousState.rrcStatus
        }
        // The user picked another SIM during this run, so the result is discarded. The finally
        // block in refreshLive starts a new refresh.
        if (requestedSubscriptionId != null && requestedSubscriptionId != actualSubscriptionId) {
            return
        }
        // Once SNR has been readable, it stays marked as supported.
        val snrSupported = previousState.snrSupported || observedTelephony.hasReadableSnr()
        synchronized(replayStateLock) {
            // The replay check and the state write happen together under replayStateLock.
            if (replayActive || replayPreparing) return
            _state.value = AppUiState(
                status = status,
                chipset = chipset,
                snapshot = observedTelephony,
                permissionsGranted = hasPermissions,
                activeSubscriptions = subscriptions,
                selectedSubscriptionId = actualSubscriptionId,
                snrSupported = snrSupported,
                rrcStatus = testedRrcStatus,
                rrcUsesExperimentalLimitedDetection = isNonDataSimSelected,
                otherSimSnapshots = previousState.otherSimSnapshots.filterKeys {
                    // Other-SIM snapshots keep only active SIMs other than the one now shown.
                    it != actualSubscriptionId && it in activeSubscriptionIds
                }
            )
        }
        // Only freshly read frames are captured. A reused previous snapshot is not.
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
                // The flag holds for one live frame and is cleared in the else branch.
                if (!suppressNextLiveSideEffects) {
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
            // A nearby-scan frame is passed as null, so other subscriptions are refreshed without
            // it.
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

}
