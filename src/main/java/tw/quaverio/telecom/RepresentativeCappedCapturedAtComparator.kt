/*
 * Orders observations oldest first by capturedAtMillis; equal capture times return 0, so a stable
 * sort keeps their order.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class RepresentativeCappedCapturedAtComparator : Comparator<StationEstimationObservation> {
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
