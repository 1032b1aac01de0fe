/*
 * Orders position estimates newest first by observedAtMillis by swapping the arguments, so a null
 * time sorts last.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NormalizePositionEstimatesObservedAtDescendingComparator : Comparator<StoredStationPositionEstimate> {
    override fun compare(left: StoredStationPositionEstimate, right: StoredStationPositionEstimate): Int =
        compareValues(right.observedAtMillis, left.observedAtMillis)
}
