package tw.quaverio.telecom

/**
 * Bound reference to MainViewModel.toggleReplayStationaryGpsSkip; invoke fails with
 * ClassCastException if the receiver is another type.
 */
internal class ToggleReplayStationaryGpsSkipFunction(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).toggleReplayStationaryGpsSkip()
}
