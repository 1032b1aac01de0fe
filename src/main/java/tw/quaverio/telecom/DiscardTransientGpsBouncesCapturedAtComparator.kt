/*
 * Orders observations oldest first; equal capture times compare as 0, so a stable sort keeps their
 * input order.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/**
 * Ascending by capturedAtMillis.
 */
private class DiscardTransientGpsBouncesCapturedAtComparator : Comparator<StationEstimationObservation> {
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
