/*
 * Repeats upload chunks until the scope is cancelled, replay starts or a deadline of 5 to 60
 * minutes passes, giving each chunk the same stop check and the shared limiter.
 */
package tw.quaverio.telecom

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.continuousUploadSpeedTest(
    scope: CoroutineScope,
    durationMinutes: Int,
    rateLimit: SpeedTestRateLimit
) {
    val stopAt = System.currentTimeMillis() + durationMinutes.coerceIn(5, 60) * 60_000L
    val limiter = MainViewModel.TransferRateLimiter(rateLimit.megabitsPerSecond)
    while (scope.isActive && !replayActive && System.currentTimeMillis() < stopAt) {
        try {
            uploadFtpSpeedTestChunk({ scope.isActive && !replayActive && System.currentTimeMillis() < stopAt }, limiter)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.w("DemoCarrier", "Continuous upload speed test failed", error)
            // Any failure other than cancellation waits a fixed 3 s before the next chunk, with no
            // backoff.
            delay(3_000L)
        }
    }
}
