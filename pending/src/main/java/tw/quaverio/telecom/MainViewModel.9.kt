package tw.quaverio.telecom

import android.app.Application
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.SystemClock
import android.telephony.SubscriptionManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

data class NetworkSpeedSample(
    val timestamp: Long,
    val receiveBytesPerSecond: Long,
    val transmitBytesPerSecond: Long,
    val displaySubscriptionId: Int? = null,
)

data class NetworkSpeedUiState(
    val samples: List<NetworkSpeedSample> = emptyList(),
)

data class NetworkTrafficCounters(
    val elapsedRealtimeMillis: Long,
    val receivedBytes: Long,
    val transmittedBytes: Long,
    val sourceKey: String,
)

// Turns successive cumulative byte counters into a bytes-per-second rate.
class NetworkCounterRate(
    private var bytes: Long,
    private var elapsedRealtimeMillis: Long,
) {
    fun record(newBytes: Long, newElapsedRealtimeMillis: Long): Long {
        // Two reads in the same millisecond would divide by zero, so elapsed time is clamped to 1
        // ms.
        val elapsedMillis = (newElapsedRealtimeMillis - elapsedRealtimeMillis).coerceAtLeast(1L)
        // A counter that went backwards, such as after a reset, reports 0 rather than a negative
        // rate.
        val byteDelta = (newBytes - bytes).coerceAtLeast(0L)
        bytes = newBytes
        elapsedRealtimeMillis = newElapsedRealtimeMillis
        // Example: 250000 bytes over 500 ms gives 250000 * 1000 / 500 = 500000 bytes per second.
        return byteDelta.times(1000L) / elapsedMillis
    }
}

// Averages the most recent rates to smooth the displayed speed.
class RecentNetworkRate {
    private var values: List<Long> = emptyList()

    fun record(value: Long): Long {
        // Averages at most the last three rates and fewer at first. The division truncates, so
        // 100, 200 and 301 give 200.
        val updatedValues = (values + value).takeLast(3)
        values = updatedValues
        val total = updatedValues.fold(0L) { acc, rate -> acc + rate }
        return total / updatedValues.size.toLong()
    }
}

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _networkSpeed = MutableStateFlow(NetworkSpeedUiState())
    private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
    private val _isWifiDefaultNetwork = MutableStateFlow(false)
    @Volatile private var activeTrafficInterfaceName: String? = null

    @Volatile private var replayActive: Boolean = false

    @Volatile private var licenseAllowsWrites: Boolean = false

    private fun captureReplayFrame(
        snapshot: NetworkSnapshot,
        subscriptionId: Int?,
        rrcStatus: RrcDisplayStatus,
        isNonDataSim: Boolean,
        snrSupported: Boolean,
        updateMapRadio: Boolean = true,
    ) {
        // Without write permission nothing is recorded, including the map radio update.
        if (!licenseAllowsWrites) return
        if (updateMapRadio) {
            MapLocationRecorder.updateRadio(snapshot, subscriptionId)
        }
        ReplayHistoryStore.append(
            context = getApplication(),
            frame = ReplayFrame(
                timestamp = System.currentTimeMillis(),
                displaySubscriptionId = subscriptionId,
                snapshot = snapshot.copy(
                    rawText = "",
                ),
                rrcStatus = rrcStatus,
                isNonDataSim = isNonDataSim,
                snrSupported = snrSupported,
            ),
        )
    }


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
            var nextSampleAtMillis = previousTraffic.elapsedRealtimeMillis + 1000L
            while (isActive) {
                // Wakes at least every 250 ms and never waits 0 ms, even when the deadline has
                // already passed.
                val waitDelayMillis = (nextSampleAtMillis - SystemClock.elapsedRealtime()).coerceIn(1L, 250L)
                delay(waitDelayMillis)
                val traffic = readNetworkTrafficCounters()
                // Counters from different sources are not comparable, so a source switch resets
                // the baselines and averaging windows, clears the shown history and skips one
                // sample. Otherwise a spurious spike or zero would appear.
                if (traffic.sourceKey != previousSourceKey) {
                    previousSourceKey = traffic.sourceKey
                    previousReceiveCounter = NetworkCounterRate(traffic.receivedBytes, traffic.elapsedRealtimeMillis)
                    previousTransmitCounter = NetworkCounterRate(traffic.transmittedBytes, traffic.elapsedRealtimeMillis)
                    receiveWindow = RecentNetworkRate()
                    transmitWindow = RecentNetworkRate()
                    _networkSpeed.value = NetworkSpeedUiState()
                    nextSampleAtMillis = traffic.elapsedRealtimeMillis + 1000L
                    continue
                }
                // Baselines advance on every wake, so the rate used at sample time covers only the
                // interval since the previous wake (at most 250 ms), not the whole second.
                val receiveRate = previousReceiveCounter.record(traffic.receivedBytes, traffic.elapsedRealtimeMillis)
                val transmitRate = previousTransmitCounter.record(traffic.transmittedBytes, traffic.elapsedRealtimeMillis)
                if (traffic.elapsedRealtimeMillis >= nextSampleAtMillis) {
                    val timestamp = System.currentTimeMillis()
                    val smoothedReceiveRate = receiveWindow.record(receiveRate)
                    val smoothedTransmitRate = transmitWindow.record(transmitRate)
                    // displayId is null when there is no valid default data subscription.
                    val defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId()
                    val displayId = if (SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) defaultDataSubId else null
                    val sample = NetworkSpeedSample(
                        timestamp = timestamp,
                        receiveBytesPerSecond = smoothedReceiveRate,
                        transmitBytesPerSecond = smoothedTransmitRate,
                        displaySubscriptionId = displayId,
                    )
                    // Keeps the 60 newest samples, about one minute at one-second spacing.
                    _networkSpeed.value = NetworkSpeedUiState(
                        samples = (_networkSpeed.value.samples + sample).takeLast(60),
                    )
                    // History is persisted only when writes are licensed and no replay is running.
                    if (licenseAllowsWrites && !replayActive) {
                        ReplayHistoryStore.appendNetworkSpeedSample(
                            context = getApplication(),
                            sample = sample,
                        )
                    }
                    // Advancing by a fixed step keeps a steady one-second cadence. After a long
                    // stall the schedule re-anchors to now instead of emitting a burst of catch-up
                    // samples.
                    nextSampleAtMillis += 1000L
                    if (nextSampleAtMillis <= traffic.elapsedRealtimeMillis) {
                        nextSampleAtMillis = traffic.elapsedRealtimeMillis + 1000L
                    }
                }
            }
        }
    }

    private fun readNetworkTrafficCounters(): NetworkTrafficCounters {
        val uid = android.os.Process.myUid()
        val trafficInterfaceName = activeTrafficInterfaceName
        val wifiDefaultNetwork = _isWifiDefaultNetwork.value
        // While Wi-Fi is the default network, the mobile counters are skipped. Negative values
        // mean the counter is unsupported and are discarded.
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
        // Fallback order is mobile, interface, total, then this app's UID. The UID values are
        // clamped to zero because no other check guards them.
        val (normalizedReceivedBytes, normalizedTransmittedBytes) =
            mobileTrafficBytes
                ?: interfaceTrafficBytes
                ?: totalTrafficBytes
                ?: (
                    TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L) to
                        TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
                    )
        // Must follow the same precedence as the fallback chain above. The interface key carries
        // the name, so a change of interface also resets the rates.
        val sourceKey = when {
            mobileTrafficBytes != null -> "mobile"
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
     * Any exception or a missing manager leaves the name null, which disables the interface
     * fallback.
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


    /**
     * Returns null when the file is missing or unreadable, or when its content is not a whole
     * number.
     */
    private fun readLong(pathValue: String): Long? = runCatching { File(pathValue).readText().trim().toLongOrNull() }.getOrNull()
}
