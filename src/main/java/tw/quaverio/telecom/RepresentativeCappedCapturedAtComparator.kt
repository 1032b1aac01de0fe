package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeCappedCapturedAtComparator<T> : Comparator<T> {
    /**
     * Ascending by capturedAtMillis, so the latest observation ends up last.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
}
