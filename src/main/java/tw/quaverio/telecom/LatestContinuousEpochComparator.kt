package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class LatestContinuousEpochComparator<T> : Comparator<T> {
    /**
     * Ascending by capturedAtMillis, earliest first; other element types throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
}
