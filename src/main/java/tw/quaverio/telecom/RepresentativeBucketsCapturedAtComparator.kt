package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeBucketsCapturedAtComparator<T> : Comparator<T> {
    /**
     * Oldest capture first; a cast failure throws for other element types.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
}
