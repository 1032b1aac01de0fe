/*
 * Runs after a paid order is confirmed: it re-checks the license, judges whether the new snapshot
 * reflects the purchase, reports the outcome in a long toast and opens the device-and-license
 * page. Waiting is done by polling the shared checking flag every 200 ms, so the function stays
 * suspended for as long as that flag is true.
 */
package tw.quaverio.telecom

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun paidLicenseConfirmation(
    paidOrder: LicensePurchaseStatus,
    context: Context,
    isDualPane: Boolean,
    isCheckingLicenseDelegate: MutableState<Boolean>,
    licenseScope: CoroutineScope,
    licenseCheckErrorDelegate: MutableState<String?>,
    appSerial: String,
    licenseSnapshotDelegate: MutableState<LicenseSnapshot?>,
    blockStatusConfirmedThisRunDelegate: MutableState<Boolean>,
    wideLeftPageDelegate: MutableState<AppPage>,
    pageDelegate: MutableState<AppPage>
) {
    // Wait for any running check, refresh, then wait for that refresh to finish
    while (isCheckingLicense(isCheckingLicenseDelegate)) delay(200)
    refreshLicense(
        licenseScope,
        isCheckingLicenseDelegate,
        licenseCheckErrorDelegate,
        context,
        appSerial,
        licenseSnapshotDelegate,
        blockStatusConfirmedThisRunDelegate
    )
    while (isCheckingLicense(isCheckingLicenseDelegate)) delay(200)
    val beforeExpiry = paidOrder.paidLicenseExpiresAtMillis
    val afterExpiry = licenseSnapshotValue(licenseSnapshotDelegate)?.paidLicenseExpiresAtMillis
    // Success needs no recorded error and both expiries present, with the new one not earlier; for
    // example, before 1000 and after 1000 passes, while after 999 or a null snapshot fails.
    val refreshSucceeded = licenseCheckErrorValue(licenseCheckErrorDelegate) == null &&
        beforeExpiry != null &&
        afterExpiry != null &&
        afterExpiry >= beforeExpiry
    // An error left by the refresh itself stays in place; a generic resync message is filled in
    // only when the mismatch left none.
    if (!refreshSucceeded && licenseCheckErrorValue(licenseCheckErrorDelegate) == null) {
        setLicenseCheckError(licenseCheckErrorDelegate, "付款已確認，但授權資料尚未同步，請按重新驗證授權。")
    }
    Toast.makeText(
        context,
        if (refreshSucceeded) "付款已確認，App 授權已更新" else "付款已確認，但授權尚未更新，請重新驗證授權",
        Toast.LENGTH_LONG
    ).show()
    // In dual-pane layouts only the left pane changes; in single-pane layouts the whole page
    // changes.
    if (isDualPane) setWideLeftPage(wideLeftPageDelegate, AppPage.DEVICE_AND_LICENSE) else setPage(pageDelegate, AppPage.DEVICE_AND_LICENSE)
}
