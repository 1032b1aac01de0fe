package tw.quaverio.telecom

/**
 * One-argument reference that passes the given StoredStation to deleteDatabaseStation.
 */
internal class DeleteDatabaseStationFunction(private val receiver: Any) : Function1<StoredStation, Unit> {
    override fun invoke(p0: StoredStation) = (receiver as MainViewModel).deleteDatabaseStation(p0)
}
