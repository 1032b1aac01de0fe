/*
 * Holds a Context and the download-state holder so installDownloadedAppUpdate can be run later as
 * a no-argument function.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState

internal class InstallAppUpdateFunction(private val context: Context, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>) : Function0<Unit> {
    override fun invoke() = installDownloadedAppUpdate(context, appUpdateDownloadStateDelegate)
}
