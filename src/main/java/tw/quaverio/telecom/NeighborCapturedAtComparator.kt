package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NeighborCapturedAtComparator<T> : Comparator<T> {
    /**
     * Ascending by capturedAtMillis, so the oldest neighbor observation comes first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as NeighborSignalObservation).capturedAtMillis, (b as NeighborSignalObservation).capturedAtMillis)
}
