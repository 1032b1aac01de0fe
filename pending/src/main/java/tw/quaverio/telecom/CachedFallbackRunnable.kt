package tw.quaverio.telecom

import android.telephony.TelephonyManager
import kotlinx.coroutines.CancellableContinuation

/**
 * Fallback that answers the request with the framework's cached snapshot instead of fresh cell
 * info.
 */
private class CachedFallbackRunnable(
    private val continuation: CancellableContinuation<NetworkSnapshot>,
    private val reader: TelephonyReader,
    private val nearbyScanOnly: Boolean,
    private val subscriptionId: Int,
    private val manager: TelephonyManager,
    private val historicalStations: List<StoredStation>,
    private val includeDebugReport: Boolean
) : Runnable {
    // Resumes with the cached snapshot if the continuation is still waiting.
    override fun run() {
        // The callback may already have resumed this continuation, and resuming twice would throw.
        if (continuation.isActive) {
            continuation.resumeWith(
                Result.success(
                    TelephonyReader.readFrameworkCachedSnapshot(
                        reader,
                        nearbyScanOnly,
                        subscriptionId,
                        manager,
                        historicalStations,
                        includeDebugReport
                    )
                )
            )
        }
    }
}
