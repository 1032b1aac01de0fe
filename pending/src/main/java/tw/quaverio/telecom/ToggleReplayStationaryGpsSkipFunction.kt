package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainViewModel.toggleReplayStationaryGpsSkip; invoke fails with
 * ClassCastException if the receiver is another type.
 */
internal class ToggleReplayStationaryGpsSkipFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "toggleReplayStationaryGpsSkip", "toggleReplayStationaryGpsSkip()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as MainViewModel).toggleReplayStationaryGpsSkip()
}
