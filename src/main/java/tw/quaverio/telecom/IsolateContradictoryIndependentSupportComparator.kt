package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依獨立支撐度遞減排序 */
private class IsolateContradictoryIndependentSupportComparator<T>(
    private val independentSupport: (List<*>) -> Double,
) : Comparator<T> {
    /**
     * Arguments are swapped for descending order; support is recomputed on every comparison.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(independentSupport(b as List<*>), independentSupport(a as List<*>))
}
