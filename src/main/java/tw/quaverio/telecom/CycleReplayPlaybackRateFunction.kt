/*
 * Lets callers trigger MainViewModel.cycleReplayPlaybackRate through a stored no-argument function
 * value.
 */
package tw.quaverio.telecom

internal class CycleReplayPlaybackRateFunction(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.cycleReplayPlaybackRate()
}
