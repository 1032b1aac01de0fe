/*
 * Binds MainViewModel so an index callback selects that replay frame.
 */
package tw.quaverio.telecom

internal class ReplaySelectFrameAlt(
    private val viewModel: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectReplayFrame(index)
    }
}
