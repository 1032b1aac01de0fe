package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/**
 * Ascending by capturedAtMillis; non-observation elements throw ClassCastException.
 */
private class DiscardTransientGpsBouncesCapturedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
}
