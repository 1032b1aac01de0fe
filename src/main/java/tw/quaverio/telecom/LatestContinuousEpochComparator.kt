/*
 * Orders observations by capturedAtMillis, so the earliest comes first and the latest sits last;
 * ties return 0.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class LatestContinuousEpochComparator : Comparator<StationEstimationObservation> {
    /**
     * Ascending by capturedAtMillis, earliest first.
     */
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
