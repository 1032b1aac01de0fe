/*
 * Callable wrapper toggling replay playback on the bound MainViewModel.
 */
package tw.quaverio.telecom

internal class ReplayTogglePlayback(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleReplayPlayback()
    }
}
