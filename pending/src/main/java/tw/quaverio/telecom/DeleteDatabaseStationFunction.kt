package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference that passes the given StoredStation to deleteDatabaseStation.
 */
internal class DeleteDatabaseStationFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "deleteDatabaseStation", "deleteDatabaseStation(Ltw/quaverio/telecom/StoredStation;)V", 0), Function1<StoredStation, Unit> {
    override fun invoke(p0: StoredStation) = (receiver as MainViewModel).deleteDatabaseStation(p0)
}
