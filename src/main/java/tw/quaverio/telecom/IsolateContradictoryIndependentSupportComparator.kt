/*
 * Orders lists by the injected independentSupport score, highest first; the function runs twice on
 * each comparison.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依獨立支撐度遞減排序 */
private class IsolateContradictoryIndependentSupportComparator(
    private val independentSupport: (List<*>) -> Double,
) : Comparator<List<*>> {
    override fun compare(a: List<*>, b: List<*>): Int =
        compareValues(independentSupport(b), independentSupport(a))
}
