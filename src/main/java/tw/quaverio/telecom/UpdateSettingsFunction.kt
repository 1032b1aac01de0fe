/*
 * Passes a settings transform function through to MainViewModel.updateSettings without calling it
 * here.
 */
package tw.quaverio.telecom

internal class UpdateSettingsFunction(private val receiver: MainViewModel) : Function1<(AppSettings) -> AppSettings, Unit> {
    override fun invoke(transform: (AppSettings) -> AppSettings) = receiver.updateSettings(transform)
}
