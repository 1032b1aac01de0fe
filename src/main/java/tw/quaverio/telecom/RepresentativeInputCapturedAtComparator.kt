/*
 * Orders observations by capturedAtMillis, so the oldest comes first; equal timestamps yield 0 and
 * leave ties to sort stability.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeInputCapturedAtComparator : Comparator<StationEstimationObservation> {
    /**
     * Ascending capture time.
     */
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
