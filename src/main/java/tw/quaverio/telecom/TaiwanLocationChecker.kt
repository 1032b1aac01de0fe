package tw.quaverio.telecom

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

object TaiwanLocationChecker {
    suspend fun check(context: Context): TaiwanStatus {
        val manager = context.getSystemService(LocationManager::class.java) ?: return TaiwanStatus.LOCATION_UNAVAILABLE
        val location = readCachedLocationWithoutBlocking(manager) ?: return TaiwanStatus.LOCATION_UNAVAILABLE
        return taiwanStatus(location)
    }

    // Reads the newest last-known location on a background thread, giving up with null after 1.5 s.
    @SuppressLint("MissingPermission")
    private suspend fun readCachedLocationWithoutBlocking(manager: LocationManager): Location? = suspendCancellableCoroutine { continuation ->
        val mainHandler = Handler(Looper.getMainLooper())
        // Both this timeout and the worker may try to resume; only the first to claim the flag
        // does, as resuming twice would throw.
        val resumed = AtomicBoolean(false)
        val timeout = Runnable {
            if (resumed.compareAndSet(false, true)) continuation.resume(null)
        }
        mainHandler.postDelayed(timeout, 1500L)

        val worker = Thread(
            {
                // Picks the newest fix across the providers. A provider that throws or has no fix
                // is skipped, and no fix at all gives null.
                val result = sequenceOf(
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER
                ).mapNotNull { provider ->
                    runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                }.maxByOrNull { it.time }

                mainHandler.removeCallbacks(timeout)
                if (resumed.compareAndSet(false, true)) continuation.resume(result)
            },
            "AppCachedLocation"
        )
        // Daemon, so a hung provider call never keeps the process from exiting.
        worker.isDaemon = true
        worker.start()

        // Cancelling only drops the timeout. The worker runs to the end, and its resume of the
        // cancelled continuation is ignored.
        continuation.invokeOnCancellation {
            mainHandler.removeCallbacks(timeout)
        }
    }

    private fun taiwanStatus(location: Location): TaiwanStatus {
        // Inclusive latitude and longitude box. For example, 25.0, 121.5 is inside, and 22.3,
        // 114.2 is outside.
        val inTaiwanBounds = location.latitude in 20.0..26.6 && location.longitude in 118.0..123.3
        return if (inTaiwanBounds) TaiwanStatus.IN_TAIWAN else TaiwanStatus.OUTSIDE_TAIWAN
    }
}
