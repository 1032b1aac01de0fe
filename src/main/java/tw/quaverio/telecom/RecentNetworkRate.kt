/*
 * Each positive rate joins a three-sample window, and the median of that window is returned once
 * it is full.
 */
package tw.quaverio.telecom

import java.util.ArrayDeque

/** Suppresses one-off measurement flashes by reporting the median of the last three rates. */
internal class RecentNetworkRate {
    private val recent = ArrayDeque<Long>(ACTIVITY_GRACE_SAMPLES)

    fun record(bytesPerSecond: Long): Long {
        // A zero or negative rate empties the window, so buffering starts over.
        if (bytesPerSecond <= 0L) {
            recent.clear()
            return 0L
        }

        recent.addLast(bytesPerSecond)
        if (recent.size > ACTIVITY_GRACE_SAMPLES) recent.removeFirst()
        if (recent.size < ACTIVITY_GRACE_SAMPLES) return bytesPerSecond

        // For example, 100, 900 and 120 sort to 100, 120, 900, so index 1 returns 120.
        return recent.toList().sorted()[ACTIVITY_GRACE_SAMPLES / 2]
    }

    companion object {
        private const val ACTIVITY_GRACE_SAMPLES = 3
    }
}
