/*
 * A no-argument callback that calls startReplay on the given MainViewModel each time it is
 * invoked.
 */
package tw.quaverio.telecom

class StartReplayAction(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startReplay()
    }
}
