/*
 * Callable wrapper that cycles the view model's replay playback rate.
 */
package tw.quaverio.telecom

internal class ReplayCycleRate(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cycleReplayPlaybackRate()
    }
}
