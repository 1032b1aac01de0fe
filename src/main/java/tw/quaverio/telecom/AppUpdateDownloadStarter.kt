/*
 * Turns startAppUpdateDownload into a function of AppUpdateInfo, binding the coroutine scope,
 * context and Compose state holders once so callers pass only the update to download.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class AppUpdateDownloadStarter(
    private val licenseScope: CoroutineScope,
    private val appUpdateDownloadState: MutableState<AppUpdateDownloadState>,
    private val appUpdateDownloadJob: MutableState<Job?>,
    private val requestedAppUpdate: MutableState<AppUpdateInfo?>,
    private val appUpdateDownloadRevision: MutableState<Int>,
    private val context: Context,
) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) {
        // Every call hands over the same state instances, so repeated invocations share one
        // download state, job, requested update and revision.
        startAppUpdateDownload(
            licenseScope,
            appUpdateDownloadState = appUpdateDownloadState,
            appUpdateDownloadJob = appUpdateDownloadJob,
            requestedAppUpdate = requestedAppUpdate,
            appUpdateDownloadRevision = appUpdateDownloadRevision,
            context = context,
            info = info,
        )
    }
}
