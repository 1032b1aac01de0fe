package tw.quaverio.telecom

/**
 * Forwards the entered address string to verifyAndSaveCustomRrcPingAddress.
 */
internal class VerifyAndSaveCustomRrcPingAddressFunction(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as MainViewModel).verifyAndSaveCustomRrcPingAddress(p0)
}
