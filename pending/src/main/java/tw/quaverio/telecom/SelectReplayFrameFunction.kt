package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference; the Int is passed through unchanged to selectReplayFrame.
 */
internal class SelectReplayFrameFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "selectReplayFrame", "selectReplayFrame(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p0: Int) = (receiver as MainViewModel).selectReplayFrame(p0)
}
