/*
 * Orders observations newest first by swapping the arguments, so a larger capturedAtMillis sorts
 * ahead of a smaller one.
 */
package tw.quaverio.telecom

private class CapturedAtDescendingComparator : Comparator<StationEstimationObservation> {
    override fun compare(left: StationEstimationObservation, right: StationEstimationObservation): Int =
        compareValues(right.capturedAtMillis, left.capturedAtMillis)
}
