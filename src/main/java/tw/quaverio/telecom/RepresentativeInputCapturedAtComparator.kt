package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeInputCapturedAtComparator<T> : Comparator<T> {
    /**
     * Ascending capture time; elements must be StationEstimationObservation or the cast throws.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
}
