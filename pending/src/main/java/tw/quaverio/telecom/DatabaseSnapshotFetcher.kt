package tw.quaverio.telecom

private class DatabaseSnapshotFetcher(
    private val databaseReader: TelephonyReader,
    private val subscription: SimSubscription,
    private val service: BaseStationMonitorService,
) {
    // Any failure, including an uninitialized repository, yields null.
    suspend fun fetch(): NetworkSnapshot? =
        runCatching {
            // Reads the repository's current station list on each fetch; later changes are only
            // seen by the next fetch.
            databaseReader.read(
                subscription.subscriptionId,
                stationDatabase = service.stationDatabaseRepository.stations.value,
            )
        }.getOrNull()
}
