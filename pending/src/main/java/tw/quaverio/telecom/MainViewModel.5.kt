package tw.quaverio.telecom

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val eventLogRepository = EventLogRepository()
    private val stationDatabaseRepository = StationDatabaseRepository()

    @Volatile
    private var debugReportRequested = false

    @Volatile
    private var licenseAllowsWrites = false

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    private val _isWifiDefaultNetwork = MutableStateFlow(false)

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

    fun exportReplayProject(
        contentResolver: ContentResolver,
        destination: Uri,
        onComplete: (Boolean) -> Unit
    ) {
        // Read before switching to IO, so the export uses the subscription selected when the call
        // was made, not one changed while it runs.
        val selectedSubscriptionId = _state.value.selectedSubscriptionId
        viewModelScope.launch(Dispatchers.IO) {
            val success = try {
                val snapshot = ReplayHistoryStore.snapshotForProjectExport(
                    getApplication<Application>(),
                    selectedSubscriptionId
                )
                val frames = snapshot.history.frames
                // An empty history counts as a failed export, and nothing is written to the
                // destination.
                if (frames.isEmpty()) {
                    withContext(Dispatchers.Main) { onComplete(false) }
                    // Returning here skips the final callback, so onComplete still runs exactly
                    // once.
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
                // The exported snapshot is discarded only after the archive is fully written, so
                // any failure before this point keeps it.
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
            val success = try {
                // The stream is read fully and closed before decoding, so a bad archive fails
                // without holding the source open.
                val bytes = contentResolver.openInputStream(source)?.use { it.readBytes() }
                    ?: error("Unable to open source")
                val projectJson = ReplayProjectArchive.decode(bytes)
                ReplayHistoryStore.importProject(
                    getApplication<Application>(),
                    ReplayProjectCodec.decode(projectJson),
                    sourceName
                )
                true
            } catch (e: Throwable) {
                false
            }
            withContext(Dispatchers.Main) { onComplete(success) }
        }
    }

    fun clearAllEvents() {
        // Without write permission from the license, the call returns silently and nothing is
        // queued.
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
            // Map position data is keyed only by plmn and enb, so it is cleared before the rat-
            // and tac-specific repository entries.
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
            stationDatabaseRepository.clear(days, clearPositionEstimatesOnly)
        }
    }

    fun exportDatabase(
        contentResolver: ContentResolver,
        destination: Uri,
        onComplete: (Boolean) -> Unit
    ) {
        // Export is gated like the writes, and the caller gets false at once on the calling
        // thread.
        if (!licenseAllowsWrites) {
            onComplete(false)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val success = try {
                val stream = contentResolver.openOutputStream(destination)
                    ?: error("Unable to open destination")
                stream.use { stationDatabaseRepository.exportTo(it) }
                true
            } catch (e: Throwable) {
                false
            }
            withContext(Dispatchers.Main) { onComplete(success) }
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
            val success = try {
                val stream = contentResolver.openInputStream(source)
                    ?: error("Unable to open source")
                stream.use { stationDatabaseRepository.importFrom(it) }
                true
            } catch (e: Throwable) {
                false
            }
            withContext(Dispatchers.Main) { onComplete(success) }
        }
    }

    fun setDebugReportRequested(requested: Boolean) {
        // Repeating the current value does nothing, so a refresh is never triggered twice.
        if (debugReportRequested == requested) return
        debugReportRequested = requested
        // Only turning the flag on refreshes, and only once permissions are already granted;
        // turning it off waits for the next refresh.
        if (requested && _state.value.hasPermissions) {
            refresh(hasPermissions = true)
        }
    }

}
