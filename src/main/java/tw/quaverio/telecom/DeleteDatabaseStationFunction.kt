/*
 * Forwards a StoredStation to MainViewModel.deleteDatabaseStation as a one-argument function
 * value.
 */
package tw.quaverio.telecom

internal class DeleteDatabaseStationFunction(private val receiver: MainViewModel) : Function1<StoredStation, Unit> {
    override fun invoke(station: StoredStation) = receiver.deleteDatabaseStation(station)
}
