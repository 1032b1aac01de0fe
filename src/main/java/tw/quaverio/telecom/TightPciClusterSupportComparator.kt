package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 Pair.second 遞減排序 */
private class TightPciClusterSupportComparator : Comparator<Pair<Int, Int>> {
    /**
     * Descending by Pair.second.
     */
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        compareValues(b.second, a.second)
}
