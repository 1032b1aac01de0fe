package tw.quaverio.telecom

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * Binds scope, context, serial and the five license state holders so callers can trigger
 * refreshLicense with no arguments; state is read at invoke time.
 */
internal class RefreshLicenseFunction(private val licenseScope: CoroutineScope, private val isCheckingLicenseDelegate: MutableState<Boolean>, private val licenseCheckErrorDelegate: MutableState<String?>, private val context: Context, private val appSerial: String, private val licenseSnapshotDelegate: MutableState<LicenseSnapshot?>, private val blockStatusConfirmedThisRunDelegate: MutableState<Boolean>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "refreshLicense", "QuaverioTelecomApp\$refreshLicense(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Ljava/lang/String;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() = refreshLicense(licenseScope, isCheckingLicenseDelegate, licenseCheckErrorDelegate, context, appSerial, licenseSnapshotDelegate, blockStatusConfirmedThisRunDelegate)
}
