/*
 * Lets the stationary-GPS skip toggle be held and passed as a no-argument callback, flipping it
 * once per call.
 */
package tw.quaverio.telecom

/**
 * Bound reference to MainViewModel.toggleReplayStationaryGpsSkip.
 */
internal class ToggleReplayStationaryGpsSkipFunction(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.toggleReplayStationaryGpsSkip()
}
