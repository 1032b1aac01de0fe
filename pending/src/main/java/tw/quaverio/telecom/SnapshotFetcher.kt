package tw.quaverio.telecom

private class SnapshotFetcher(
    private val service: BaseStationMonitorService,
    private val monitoredSubscriptionId: Int?,
    private val noSimScan: Boolean,
) {
    // Any failure, including an uninitialized reader or repository, yields null.
    suspend fun fetch(): NetworkSnapshot? =
        runCatching {
            // A null monitoredSubscriptionId is passed on unchanged; noSimScan becomes
            // useDatabaseOnly, and stations are read per call.
            service.reader.read(
                monitoredSubscriptionId,
                stationDatabase = service.stationDatabaseRepository.stations.value,
                useDatabaseOnly = noSimScan,
            )
        }.getOrNull()
}
