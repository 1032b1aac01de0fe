package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes a transform from old to new AppSettings and forwards it to updateSettings.
 */
internal class UpdateSettingsFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "updateSettings", "updateSettings(Lkotlin/jvm/functions/Function1;)V", 0), Function1<(tw.quaverio.telecom.AppSettings) -> tw.quaverio.telecom.AppSettings, Unit> {
    override fun invoke(p0: (tw.quaverio.telecom.AppSettings) -> tw.quaverio.telecom.AppSettings) = (receiver as MainViewModel).updateSettings(p0)
}
