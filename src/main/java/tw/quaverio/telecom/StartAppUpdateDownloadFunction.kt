/*
 * Captures the scope, download state, job, requested-update and revision holders plus a Context.
 * It calls startAppUpdateDownload with those and with the AppUpdateInfo given at call time. It is
 * declared against the function type (AppUpdateInfo) -> Unit, which is the same type as
 * Function1<AppUpdateInfo, Unit>.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class StartAppUpdateDownloadFunction(private val licenseScope: CoroutineScope, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>, private val appUpdateDownloadJobDelegate: MutableState<Job?>, private val requestedAppUpdateDelegate: MutableState<AppUpdateInfo?>, private val appUpdateDownloadRevisionDelegate: MutableState<Int>, private val context: Context) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) = startAppUpdateDownload(licenseScope, appUpdateDownloadStateDelegate, appUpdateDownloadJobDelegate, requestedAppUpdateDelegate, appUpdateDownloadRevisionDelegate, context, info)
}
