package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Captures the state holder, not a snapshot, so installDownloadedAppUpdate reads whatever download
 * state is current when invoked.
 */
internal class InstallAppUpdateFunction(private val context: Context, private val appUpdateDownloadStateDelegate: MutableState<AppUpdateDownloadState>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "installDownloadedAppUpdate", "QuaverioTelecomApp\$installDownloadedAppUpdate(Landroid/content/Context;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() = installDownloadedAppUpdate(context, appUpdateDownloadStateDelegate)
}
