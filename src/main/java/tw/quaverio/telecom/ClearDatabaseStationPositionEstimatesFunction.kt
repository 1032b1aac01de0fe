/*
 * Forwards a StoredStation to MainViewModel.clearDatabaseStationPositionEstimates so the action
 * can be passed around as a one-argument function.
 */
package tw.quaverio.telecom

internal class ClearDatabaseStationPositionEstimatesFunction(private val receiver: MainViewModel) : Function1<StoredStation, Unit> {
    override fun invoke(station: StoredStation) = receiver.clearDatabaseStationPositionEstimates(station)
}
