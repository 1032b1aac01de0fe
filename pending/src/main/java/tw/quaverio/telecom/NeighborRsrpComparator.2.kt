package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NeighborRsrpComparator<T> : Comparator<T> {
    /**
     * Ascending by rsrp, so the strongest neighbor sorts last.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as NeighborSignalObservation).rsrp, (b as NeighborSignalObservation).rsrp)
}
