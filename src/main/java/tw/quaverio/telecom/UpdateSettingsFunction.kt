package tw.quaverio.telecom

/**
 * Takes a transform from old to new AppSettings and forwards it to updateSettings.
 */
internal class UpdateSettingsFunction(private val receiver: Any) : Function1<(tw.quaverio.telecom.AppSettings) -> tw.quaverio.telecom.AppSettings, Unit> {
    override fun invoke(p0: (tw.quaverio.telecom.AppSettings) -> tw.quaverio.telecom.AppSettings) = (receiver as MainViewModel).updateSettings(p0)
}
