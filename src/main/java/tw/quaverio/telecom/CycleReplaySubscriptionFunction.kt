package tw.quaverio.telecom

/**
 * Bound reference calling cycleReplaySubscription on the MainViewModel receiver.
 */
internal class CycleReplaySubscriptionFunction(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).cycleReplaySubscription()
}
