package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class EvidenceWeightThenCapturedAtComparator<T>(
    private val thenByComparator: Comparator<T>,
) : Comparator<T> {
    /**
     * thenByComparator decides first; capturedAtMillis only breaks its ties, older first, so
     * elements must be observations.
     */
    override fun compare(a: T, b: T): Int {
        val first = thenByComparator.compare(a, b)
        if (first != 0) return first
        return compareValues((a as StationEstimationObservation).capturedAtMillis, (b as StationEstimationObservation).capturedAtMillis)
    }
}
