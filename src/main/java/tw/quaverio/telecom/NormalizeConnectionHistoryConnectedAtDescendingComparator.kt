/*
 * Orders connections newest first by connectedAtMillis by passing right before left, so a null
 * time sorts last.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NormalizeConnectionHistoryConnectedAtDescendingComparator : Comparator<StoredStationConnection> {
    override fun compare(left: StoredStationConnection, right: StoredStationConnection): Int =
        compareValues(right.connectedAtMillis, left.connectedAtMillis)
}
