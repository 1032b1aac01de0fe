/*
 * Orders position estimates newest first by observedAtMillis by passing right before left, which
 * makes a null time sort last.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NormalizePositionEstimatesPerLocationObservedAtDescendingComparator : Comparator<StoredStationPositionEstimate> {
    override fun compare(left: StoredStationPositionEstimate, right: StoredStationPositionEstimate): Int =
        compareValues(right.observedAtMillis, left.observedAtMillis)
}
