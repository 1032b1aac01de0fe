/*
 * Forwards an address string unchanged to MainViewModel.verifyAndSaveCustomRrcPingAddress as a
 * one-argument function.
 */
package tw.quaverio.telecom

internal class VerifyAndSaveCustomRrcPingAddressFunction(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(address: String) = receiver.verifyAndSaveCustomRrcPingAddress(address)
}
