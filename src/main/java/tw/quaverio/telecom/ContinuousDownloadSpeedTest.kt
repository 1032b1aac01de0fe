/*
 * Runs a download load for a bounded time, reading one URL over and over until the scope is
 * cancelled, replay becomes active, or the deadline passes. Each pass opens a fresh connection,
 * reads its body into a 4096-byte buffer and discards the bytes, calling the shared limiter before
 * every read. Failures are logged and retried after a delay that depends on whether that pass had
 * read any bytes.
 */
package tw.quaverio.telecom

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.continuousDownloadSpeedTest(
    scope: CoroutineScope,
    durationMinutes: Int,
    rateLimit: SpeedTestRateLimit
) {
    // Duration is clamped to 5..60 minutes, so 90 gives 60 and a deadline 3,600,000 ms away.
    val stopAt = System.currentTimeMillis() + durationMinutes.coerceIn(5, 60) * 60_000L
    val buffer = ByteArray(4096)
    var failures = 0
    val limiter = MainViewModel.TransferRateLimiter(rateLimit.megabitsPerSecond)
    val rateLimited = rateLimit.megabitsPerSecond != null
    val target = if (rateLimited) {
        "https://sgp.proof.ovh.net/files/10Gb.dat"
    } else {
        "http://http.speed.hinet.net/test_9216m.zip"
    }
    while (scope.isActive && !replayActive && System.currentTimeMillis() < stopAt) {
        var downloaded = false
        try {
            val connection = (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 10_000
                readTimeout = 10_000
                if (rateLimited) setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "DemoCarrier/1.0 Android")
            }
            try {
                connection.inputStream.use { input ->
                    while (scope.isActive && !replayActive && System.currentTimeMillis() < stopAt) {
                        limiter.awaitNextBlock(buffer.size)
                        val read = input.read(buffer)
                        if (read == -1) break
                        if (read > 0) {
                            downloaded = true
                            // Any data read resets the failure streak, so a later error on this
                            // connection waits only 250 ms.
                            failures = 0
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.w("DemoCarrier", "Continuous download speed test failed", error)
            if (downloaded) {
                delay(250L)
            } else {
                // Exponential backoff for consecutive failed attempts, capped at 3 s
                failures++
                val backoff = 250L * (1L shl (failures - 1).coerceAtMost(4))
                delay(backoff.coerceAtMost(3_000L))
            }
        }
    }
}
