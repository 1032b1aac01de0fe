/*
 * Captures the three MutableState holders for an update download's revision number, job and state,
 * and passes the same three holders to dismissAppUpdateDownload on every call.
 */
package tw.quaverio.telecom

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DismissAppUpdateDownloadFunction(private val appUpdateDownloadRevisionDelegate: MutableState<Int>, private val appUpdateDownloadJobDelegate: MutableState<Job?>, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>) : Function0<Unit> {
    override fun invoke() = dismissAppUpdateDownload(appUpdateDownloadRevisionDelegate, appUpdateDownloadJobDelegate, appUpdateDownloadStateDelegate)
}
