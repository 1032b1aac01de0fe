package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 Pair.second 遞減排序 */
private class TightPciClusterSupportComparator<T> : Comparator<T> {
    /**
     * Descending by Pair.second; second must be a Number and is truncated by toInt.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(((b as Pair<*, *>).second as Number).toInt(), ((a as Pair<*, *>).second as Number).toInt())
}
