package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference calling clearAllEvents on the MainViewModel receiver.
 */
internal class ClearAllEventsFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "clearAllEvents", "clearAllEvents()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).clearAllEvents()
}
