package tw.quaverio.telecom

/**
 * One-argument reference; the Int is passed through unchanged to selectReplayFrame.
 */
internal class SelectReplayFrameFunction(private val receiver: Any) : Function1<Int, Unit> {
    override fun invoke(p0: Int) = (receiver as MainViewModel).selectReplayFrame(p0)
}
