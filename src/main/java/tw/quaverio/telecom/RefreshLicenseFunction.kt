/*
 * Captures the license scope, checking flag, error holder, context, app serial, snapshot holder
 * and block-status flag so refreshLicense can be stored as a no-argument callback. Every call
 * passes the same captured holders, so whatever refreshLicense writes is seen by everyone sharing
 * them.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshLicenseFunction(private val licenseScope: CoroutineScope, private val isCheckingLicenseDelegate: MutableState<Boolean>, private val licenseCheckErrorDelegate: MutableState<String?>, private val context: Context, private val appSerial: String, private val licenseSnapshotDelegate: MutableState<LicenseSnapshot?>, private val blockStatusConfirmedThisRunDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() = refreshLicense(licenseScope, isCheckingLicenseDelegate, licenseCheckErrorDelegate, context, appSerial, licenseSnapshotDelegate, blockStatusConfirmedThisRunDelegate)
}
