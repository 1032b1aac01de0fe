package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the entered address string to verifyAndSaveCustomRrcPingAddress.
 */
internal class VerifyAndSaveCustomRrcPingAddressFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "verifyAndSaveCustomRrcPingAddress", "verifyAndSaveCustomRrcPingAddress(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as MainViewModel).verifyAndSaveCustomRrcPingAddress(p0)
}
