/*
 * Removes data of stations not reconnected within the given days, or of any age when days is null,
 * either just their position estimates or whole records.
 */
package tw.quaverio.telecom

import android.app.Application

internal fun clearDatabase(
    days: Int?,
    clearPositionEstimatesOnly: Boolean,
    model: MainViewModel,
) {
    val cutoffMillis = if (days != null) {
        // The Long operands keep the product from overflowing Int; days = 7 subtracts 7 ×
        // 86,400,000 = 604,800,000 ms.
        System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
    } else {
        null
    }
    if (clearPositionEstimatesOnly) {
        // The map position data is cleared once for each distinct LTE (plmn, enb) pair past the
        // cutoff, using the station list as read before the repository clear below.
        model.stationDatabaseRepository.stations.value
            .asSequence()
            .filter { station -> cutoffMillis == null || station.lastConnectedAtMillis < cutoffMillis }
            .filter { station -> station.rat == RadioAccessTechnology.LTE }
            .map { station -> station.plmn to station.enb }
            .distinct()
            .forEach { (plmn, enb) ->
                MapLocationRecorder.clearStationPositionData(model.getApplication<Application>(), plmn, enb)
            }
        model.stationDatabaseRepository.clearPositionEstimatesNotReconnectedSince(cutoffMillis)
    } else {
        model.stationDatabaseRepository.clearNotReconnectedSince(cutoffMillis)
    }
}
