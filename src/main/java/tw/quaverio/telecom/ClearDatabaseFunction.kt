/*
 * Forwards an optional day count and an estimates-only flag unchanged to
 * MainViewModel.clearDatabase.
 */
package tw.quaverio.telecom

internal class ClearDatabaseFunction(private val receiver: MainViewModel) : Function2<Int?, Boolean, Unit> {
    override fun invoke(days: Int?, clearPositionEstimatesOnly: Boolean) = receiver.clearDatabase(days, clearPositionEstimatesOnly)
}
