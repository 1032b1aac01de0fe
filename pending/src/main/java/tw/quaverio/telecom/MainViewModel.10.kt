package tw.quaverio.telecom

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AppUiState())
    private val databaseReaders = ConcurrentHashMap<Int, TelephonyReader>()
    private val stationDatabaseRepository = StationDatabaseRepository(application)
    private val databaseRefreshInProgress = AtomicBoolean(false)
    @Volatile private var replayActive = false

    private val rrcStatusBySubscription = ConcurrentHashMap<Int, RrcDisplayStatus>()
    private val taReportingBySubscription = ConcurrentHashMap<Int, TaReportingEvidence>()
    private val rrcIdleObservationsBySubscription = ConcurrentHashMap<Int, Int>()

    private val connectivityManager =
        application.getSystemService(ConnectivityManager::class.java)

    /**
     * Reads the received and transmitted byte counters of a network interface, falling back
     * to /proc/net/dev when the sysfs statistics are not readable.
     */
    private fun readInterfaceTrafficCounters(interfaceName: String): Pair<Long, Long>? {
        fun readLong(path: String): Long? =
            runCatching { File(path).readText().trim().toLongOrNull() }.getOrNull()

        val rxBytes = readLong("/sys/class/net/$interfaceName/statistics/rx_bytes")
        val txBytes = readLong("/sys/class/net/$interfaceName/statistics/tx_bytes")
        // sysfs is used only when both counters parse. Otherwise both come from /proc/net/dev.
        if (rxBytes != null && txBytes != null) {
            return rxBytes to txBytes
        }
        return runCatching {
            File("/proc/net/dev").bufferedReader().use { reader ->
                reader.lineSequence().firstNotNullOfOrNull { line ->
                    val separator = line.indexOf(':')
                    // Names are trimmed because /proc/net/dev pads interface names before the
                    // colon.
                    if (separator < 0 || line.substring(0, separator).trim() != interfaceName) {
                        return@firstNotNullOfOrNull null
                    }
                    // Field 0 holds the received bytes, field 8 the transmitted bytes.
                    val fields = line.substring(separator + 1).trim().split(Regex("\\s+"))
                    // A malformed matching line yields null, and scanning continues with later
                    // lines.
                    val rx = fields.getOrNull(0)?.toLongOrNull() ?: return@firstNotNullOfOrNull null
                    val tx = fields.getOrNull(8)?.toLongOrNull() ?: return@firstNotNullOfOrNull null
                    rx to tx
                }
            }
        }.getOrNull()
    }

    private fun Boolean?.orFalse(): Boolean = this == true

    private fun NetworkSnapshot?.hasReadableSnr(): Boolean {
        if (this == null) return false
        val primaryReadable = cells.any { cell ->
            cell.snrDisplay != "-" && cell.snrDisplay != "0"
        }
        // Neighbor cells are wrapped as DisplayCell so their SNR goes through the same formatting.
        // "-" and "0" both mean unreadable.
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

    private fun NetworkSnapshot.resolveRrcStatus(
        subscriptionId: Int?,
        isNonDataSim: Boolean
    ): RrcDisplayStatus {
        if (subscriptionId == null) return RrcDisplayStatus.UNAVAILABLE
        // State is cleared so that the idle count and earlier status don't carry over once RRC is
        // resolvable again.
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
                else -> if (wcdmaNetworkType.isRrcConnected()) RrcDisplayStatus.CONNECTED
                else RrcDisplayStatus.IDLE
            }
            rrcIdleObservationsBySubscription.remove(subscriptionId)
            rrcStatusBySubscription[subscriptionId] = resolved
            return resolved
        }

        val hasActiveRrcEvidence = hasActiveRrcConnectionEvidence()
        val previousStatus = rrcStatusBySubscription[subscriptionId]
            ?: RrcDisplayStatus.UNAVAILABLE

        // A Wi-Fi handoff forces IDLE unconditionally. A carrier-aggregation release does so only
        // when an earlier status is known.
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

        // Non-data SIMs skip timing-advance tracking entirely and only settle toward IDLE.
        if (isNonDataSim) {
            val stable = settleRrcIdleStatus(subscriptionId, previousStatus)
            return stable
        }

        val primaryRaw = cells.firstOrNull { it.role == CellRole.PRIMARY }?.raw
        val taValue = primaryRaw?.timingAdvance
        // TA values 0 through 1281 count as connected. Zero, 1282 and Int.MAX_VALUE also feed the
        // zero-or-unknown counter below. A null TA does neither, so the counter is left unchanged.
        val taConnected = taValue != null && taValue in 0..1281
        val zeroOrUnknownTa = taValue == 0 || taValue == 1282 || taValue == Int.MAX_VALUE
        var taEvidence = taReportingBySubscription[subscriptionId] ?: TaReportingEvidence()
        // Any non-zero in-range TA resets the counter and marks the subscription as reporting.
        // From then on zero or unknown values are never counted again.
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
            // This is checked before taConnected. Ten zero TAs in a row with no non-zero one ever
            // seen give UNAVAILABLE, even though zero alone would count as connected.
            !taEvidence.hasObservedNonZeroValue && taEvidence.consecutiveZeroOrUnavailableValues >= 10 -> {
                rrcIdleObservationsBySubscription.remove(subscriptionId)
                RrcDisplayStatus.UNAVAILABLE
            }

            taConnected -> {
                rrcIdleObservationsBySubscription.remove(subscriptionId)
                RrcDisplayStatus.CONNECTED
            }

            previousStatus != RrcDisplayStatus.UNAVAILABLE -> {
                // Returns directly because settleRrcIdleStatus stores the status itself.
                return settleRrcIdleStatus(subscriptionId, previousStatus)
            }

            else -> RrcDisplayStatus.UNAVAILABLE
        }
        rrcStatusBySubscription[subscriptionId] = resolved
        return resolved
    }

    private fun settleRrcIdleStatus(
        subscriptionId: Int,
        previousStatus: RrcDisplayStatus
    ): RrcDisplayStatus {
        // Idle observations accumulate until another branch removes the entry. For example,
        // previous CONNECTED gives count 1 and stays CONNECTED, then count 2 becomes IDLE. So a
        // connection survives exactly one idle reading.
        val observations = (rrcIdleObservationsBySubscription[subscriptionId] ?: 0) + 1
        rrcIdleObservationsBySubscription[subscriptionId] = observations
        val resolved = if (
            previousStatus == RrcDisplayStatus.CONNECTED &&
                observations < 2
        ) {
            RrcDisplayStatus.CONNECTED
        } else {
            RrcDisplayStatus.IDLE
        }
        rrcStatusBySubscription[subscriptionId] = resolved
        return resolved
    }

    override fun onCleared() {
        stopContinuousSpeedTests()
        foregroundAlertNotifier.release()
        runCatching { connectivityManager?.unregisterNetworkCallback(defaultNetworkCallback) }
        reader.close()
        databaseReaders.values.forEach(TelephonyReader::close)
        databaseReaders.clear()
        super.onCleared()
    }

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

        // With no other subscriptions, summaries are cleared at once and only the displayed
        // snapshot is recorded, on the calling thread.
        if (otherSubscriptions.isEmpty()) {
            _state.value = _state.value.copy(stationSummaries = emptyMap())
            if (persistToRoom && !replayActive && snapshots.isNotEmpty()) {
                runCatching { stationDatabaseRepository.recordAll(snapshots) }
            }
            return
        }

        // Only one background refresh runs at a time. Calls made while it is running are dropped,
        // not queued. The finally block releases the flag even if reading or recording throws.
        if (!databaseRefreshInProgress.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val otherSnapshots = mutableMapOf<Int, NetworkSnapshot>()
                otherSubscriptions.forEach { subscription ->
                    val databaseReader = databaseReaders.getOrPut(subscription.subscriptionId) {
                        TelephonyReader(getApplication(), subscription.subscriptionId)
                    }
                    // A failed read skips that subscription, so it is left out of stationSummaries
                    // and of the recorded batch.
                    runCatching { databaseReader.read(speedTestWindowAllowed = false) }.getOrNull()?.let { snapshot ->
                        // Updates the stored RRC state of this subscription
                        snapshot.resolveRrcStatus(
                            subscription.subscriptionId,
                            defaultDataSubscriptionId != null && subscription.subscriptionId != defaultDataSubscriptionId
                        )
                        otherSnapshots[subscription.subscriptionId] = snapshot
                        snapshots += DatabaseSnapshot(snapshot, subscription.subscriptionId)
                    }
                }
                _state.value = _state.value.copy(stationSummaries = otherSnapshots)
                // replayActive is checked again because it may change while the IO coroutine runs.
                if (persistToRoom && !replayActive && snapshots.isNotEmpty()) {
                    runCatching { stationDatabaseRepository.recordAll(snapshots) }
                }
            } finally {
                databaseRefreshInProgress.set(false)
            }
        }
    }

}
