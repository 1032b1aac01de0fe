package tw.quaverio.telecom

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val service: BaseStationMonitorService,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // runCatching also catches CancellationException, so it is rethrown to keep coroutine
        // cancellation working; other failures are logged and later settings still arrive.
        runCatching {
            service.updateMapLocationTracking()
            service.updateMonitoringNotification(service.notificationSnapshot)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.e("QuaverioTelecom", "Monitoring settings update failed", error)
        }
    }
}
