/*
 * Orders manual NR selections by ascending anchorId() value, with a null key sorting first.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class ReadDatabaseAnchorIdComparator : Comparator<StoredManualNrSelection> {
    override fun compare(left: StoredManualNrSelection, right: StoredManualNrSelection): Int =
        compareValues(left.anchorId(), right.anchorId())
}
