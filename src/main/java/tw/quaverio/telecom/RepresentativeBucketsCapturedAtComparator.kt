/*
 * Orders observations by capturedAtMillis, so the first element is the oldest; equal timestamps
 * tie at 0.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeBucketsCapturedAtComparator : Comparator<StationEstimationObservation> {
    /**
     * Oldest capture first.
     */
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
