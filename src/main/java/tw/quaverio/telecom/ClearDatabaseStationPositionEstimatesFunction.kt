package tw.quaverio.telecom

/**
 * Passes the chosen StoredStation to clearDatabaseStationPositionEstimates on the bound
 * MainViewModel.
 */
internal class ClearDatabaseStationPositionEstimatesFunction(private val receiver: Any) : Function1<StoredStation, Unit> {
    override fun invoke(p0: StoredStation) = (receiver as MainViewModel).clearDatabaseStationPositionEstimates(p0)
}
