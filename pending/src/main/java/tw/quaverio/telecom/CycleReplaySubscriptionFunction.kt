package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference calling cycleReplaySubscription on the MainViewModel receiver.
 */
internal class CycleReplaySubscriptionFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "cycleReplaySubscription", "cycleReplaySubscription()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).cycleReplaySubscription()
}
