package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Only the AppUpdateInfo varies per call; scope, context and the four download state holders are
 * fixed at construction and read live when invoked.
 */
internal class StartAppUpdateDownloadFunction(private val licenseScope: CoroutineScope, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>, private val appUpdateDownloadJobDelegate: MutableState<Job?>, private val requestedAppUpdateDelegate: MutableState<AppUpdateInfo?>, private val appUpdateDownloadRevisionDelegate: MutableState<Int>, private val context: Context) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "startAppUpdateDownload", "QuaverioTelecomApp\$startAppUpdateDownload(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Ltw/quaverio/telecom/AppUpdateInfo;)V", 0), (AppUpdateInfo) -> Unit {
    override fun invoke(p0: AppUpdateInfo) = startAppUpdateDownload(licenseScope, appUpdateDownloadStateDelegate, appUpdateDownloadJobDelegate, requestedAppUpdateDelegate, appUpdateDownloadRevisionDelegate, context, p0)
}
