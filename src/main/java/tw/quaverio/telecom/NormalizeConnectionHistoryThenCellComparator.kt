/*
 * Asks thenBy first and uses ascending cell only when thenBy returns zero; takeIf turns that zero
 * into null so the elvis falls through.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NormalizeConnectionHistoryThenCellComparator(
    private val thenBy: Comparator<StoredStationConnection>,
) : Comparator<StoredStationConnection> {
    override fun compare(left: StoredStationConnection, right: StoredStationConnection): Int {
        return thenBy.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.cell, right.cell)
    }
}
