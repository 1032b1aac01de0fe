/*
 * Turns a growing byte counter into a bytes-per-second rate, measured between the last two samples
 * in which the counter changed. The rate is held while the counter stays flat and drops to zero
 * after 2.5 s without change, and a counter that goes backwards resets the baseline. After an idle
 * spell the interval is capped at one second, so 5,000 bytes arriving after 10 s idle reads as
 * 5,000 B/s, not 500.
 */
package tw.quaverio.telecom

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class NetworkCounterRate(initialBytes: Long, initialAtMillis: Long) {
    private var lastChangedBytes = initialBytes
    private var lastChangedAtMillis = initialAtMillis
    private var lastRateBytesPerSecond = 0L
    private var wasIdle = false

    fun record(currentBytes: Long, nowMillis: Long): Long {
        val byteDelta = currentBytes - lastChangedBytes
        if (byteDelta < 0) {
            lastChangedBytes = currentBytes
            lastChangedAtMillis = nowMillis
            lastRateBytesPerSecond = 0L
            wasIdle = true
            return 0L
        }
        if (byteDelta == 0L) {
            if (nowMillis - lastChangedAtMillis >= IDLE_AFTER_MILLIS) {
                wasIdle = true
                lastRateBytesPerSecond = 0L
            }
            return lastRateBytesPerSecond
        }

        val intervalMillis = (nowMillis - lastChangedAtMillis).coerceAtLeast(1L)
        val measurementMillis = if (wasIdle) {
            intervalMillis.coerceAtMost(MAX_IDLE_RATE_MILLIS)
        } else {
            intervalMillis
        }
        // Capping the delta keeps the multiplication by 1000 within Long range.
        val safeDelta = byteDelta.coerceAtMost(Long.MAX_VALUE / 1000L)
        lastChangedBytes = currentBytes
        lastChangedAtMillis = nowMillis
        lastRateBytesPerSecond = safeDelta * 1000L / measurementMillis
        wasIdle = false
        return lastRateBytesPerSecond
    }

    private companion object {
        const val IDLE_AFTER_MILLIS = 2_500L
        const val MAX_IDLE_RATE_MILLIS = 1_000L
    }
}
