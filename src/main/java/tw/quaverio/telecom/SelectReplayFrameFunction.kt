/*
 * Forwards a frame index to MainViewModel.selectReplayFrame as a one-argument function value.
 */
package tw.quaverio.telecom

internal class SelectReplayFrameFunction(private val receiver: MainViewModel) : Function1<Int, Unit> {
    override fun invoke(index: Int) = receiver.selectReplayFrame(index)
}
