/*
 * Reads a current network snapshot through the model's reader, returning null if reading throws.
 */
package tw.quaverio.telecom

internal suspend fun freshSnapshot(
    model: MainViewModel,
    selectedSubscriptionId: Int?,
    isNoSimForCellScan: Boolean,
): NetworkSnapshot? {
    return runCatching {
        // Passes the station list as it stands when this call runs.
        model.reader.read(
            selectedSubscriptionId,
            model.debugReportRequested,
            model.stationDatabaseRepository.stations.value,
            isNoSimForCellScan,
        )
    }.getOrNull()
}
