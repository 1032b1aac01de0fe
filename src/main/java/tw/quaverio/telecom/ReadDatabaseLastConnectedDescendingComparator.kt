/*
 * Orders stations by lastConnectedAtMillis, newest first, by swapping the compared arguments, so a
 * null time sorts last.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class ReadDatabaseLastConnectedDescendingComparator : Comparator<StoredStation> {
    override fun compare(left: StoredStation, right: StoredStation): Int =
        compareValues(right.lastConnectedAtMillis, left.lastConnectedAtMillis)
}
