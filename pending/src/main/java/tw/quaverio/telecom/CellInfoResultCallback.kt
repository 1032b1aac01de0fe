package tw.quaverio.telecom

import android.os.Handler
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import kotlinx.coroutines.CancellableContinuation

/**
 * Turns a TelephonyManager cell-info request into a coroutine result; both paths resume through
 * readFrameworkResumeWith with the same handler and fallback.
 */
private class CellInfoResultCallback(
    private val reader: TelephonyReader,
    private val manager: TelephonyManager,
    private val subscriptionId: Int,
    private val nearbyScanOnly: Boolean,
    private val historicalStations: List<StoredStation>,
    private val includeDebugReport: Boolean,
    private val callbackHandler: Handler,
    private val cachedFallback: Runnable,
    private val continuation: CancellableContinuation<NetworkSnapshot>
) : TelephonyManager.CellInfoCallback() {
    /**
     * Fresh results are built from the delivered list and tagged "callback".
     */
    override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
        TelephonyReader.Companion.readFrameworkResumeWith(
            callbackHandler, cachedFallback, continuation,
            TelephonyReader.Companion.readFrameworkGuardedSnapshot(
                reader,
                manager,
                subscriptionId,
                nearbyScanOnly,
                historicalStations,
                includeDebugReport,
                cellInfo,
                "callback"
            )
        )
    }

    /**
     * An error does not fail the coroutine; it falls back to the cached snapshot.
     */
    override fun onError(errorCode: Int, detail: Throwable?) {
        TelephonyReader.Companion.readFrameworkResumeWith(
            callbackHandler, cachedFallback, continuation,
            TelephonyReader.Companion.readFrameworkCachedSnapshot(
                reader,
                nearbyScanOnly,
                subscriptionId,
                manager,
                historicalStations,
                includeDebugReport
            )
        )
    }
}
