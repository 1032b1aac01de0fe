package tw.quaverio.telecom

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.Job

/**
 * Holds the MutableState holders rather than their values, so each invoke sees the revision, job
 * and download state current at call time, not those at construction.
 */
internal class DismissAppUpdateDownloadFunction(private val appUpdateDownloadRevisionDelegate: MutableState<Int>, private val appUpdateDownloadJobDelegate: MutableState<Job?>, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "dismissAppUpdateDownload", "QuaverioTelecomApp\$dismissAppUpdateDownload(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() = dismissAppUpdateDownload(appUpdateDownloadRevisionDelegate, appUpdateDownloadJobDelegate, appUpdateDownloadStateDelegate)
}
