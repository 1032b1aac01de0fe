/*
 * Orders position estimates by ascending observedAtMillis, oldest first, with a null time sorting
 * first.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class MergePositionEstimatesObservedAtComparator : Comparator<StoredStationPositionEstimate> {
    override fun compare(left: StoredStationPositionEstimate, right: StoredStationPositionEstimate): Int =
        compareValues(left.observedAtMillis, right.observedAtMillis)
}
