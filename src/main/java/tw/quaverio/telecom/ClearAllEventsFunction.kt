/*
 * Adapts MainViewModel.clearAllEvents into a no-argument function value for callers.
 */
package tw.quaverio.telecom

internal class ClearAllEventsFunction(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.clearAllEvents()
}
