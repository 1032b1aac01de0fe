/*
 * Lets callers trigger MainViewModel.cycleReplaySubscription through a stored no-argument function
 * value.
 */
package tw.quaverio.telecom

internal class CycleReplaySubscriptionFunction(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.cycleReplaySubscription()
}
