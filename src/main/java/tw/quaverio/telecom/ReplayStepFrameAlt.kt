/*
 * Binds MainViewModel so an Int callback reaches stepReplayFrame directly.
 */
package tw.quaverio.telecom

internal class ReplayStepFrameAlt(
    private val viewModel: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(step: Int) {
        viewModel.stepReplayFrame(step)
    }
}
