package tw.quaverio.telecom

internal suspend fun otherSubscriptionSnapshot(
    databaseReader: TelephonyReader,
    subscription: SimSubscription,
    model: MainViewModel,
): NetworkSnapshot? {
    // A failed read for this subscription returns null rather than throwing.
    return runCatching {
        // The second and fourth parameters keep their defaults
        databaseReader.read(subscription.subscriptionId, historicalStations = model.stationDatabaseRepository.stations.value)
    }.getOrNull()
}
