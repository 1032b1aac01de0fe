/*
 * Orders stored cells by ascending cell value, with a null cell sorting first.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class ImportCsvMergedCellComparator : Comparator<StoredCell> {
    override fun compare(left: StoredCell, right: StoredCell): Int = compareValues(left.cell, right.cell)
}
