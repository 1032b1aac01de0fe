package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the chosen StoredStation to clearDatabaseStationPositionEstimates on the bound
 * MainViewModel.
 */
internal class ClearDatabaseStationPositionEstimatesFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "clearDatabaseStationPositionEstimates", "clearDatabaseStationPositionEstimates(Ltw/quaverio/telecom/StoredStation;)V", 0), Function1<StoredStation, Unit> {
    override fun invoke(p0: StoredStation) = (receiver as MainViewModel).clearDatabaseStationPositionEstimates(p0)
}
