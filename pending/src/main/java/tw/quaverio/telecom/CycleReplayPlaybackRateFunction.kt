package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to a MainViewModel receiver; invoke calls cycleReplayPlaybackRate
 * on it.
 */
internal class CycleReplayPlaybackRateFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "cycleReplayPlaybackRate", "cycleReplayPlaybackRate()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).cycleReplayPlaybackRate()
}
