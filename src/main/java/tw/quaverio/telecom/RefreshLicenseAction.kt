/*
 * Wraps refreshLicense as a no-argument callback, capturing the scope, serial, context and state
 * holders so a UI event can start a license refresh.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class RefreshLicenseAction(
    private val licenseScope: CoroutineScope,
    private val isCheckingLicense: MutableState<Boolean>,
    private val licenseCheckError: MutableState<String?>,
    private val context: Context,
    private val appSerial: String,
    private val licenseSnapshot: MutableState<LicenseSnapshot?>,
    private val blockStatusConfirmedThisRun: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The holders are passed as references, so refreshLicense receives the same instances the
        // caller observes, not snapshots of their current values.
        refreshLicense(
            licenseScope,
            isCheckingLicense = isCheckingLicense,
            licenseCheckError = licenseCheckError,
            context = context,
            appSerial = appSerial,
            licenseSnapshot = licenseSnapshot,
            blockStatusConfirmedThisRun = blockStatusConfirmedThisRun,
        )
    }
}
