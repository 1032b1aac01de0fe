/*
 * Wraps a supplied comparator and falls back to capture time only when that comparator reports a
 * tie.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class EvidenceWeightThenCapturedAtComparator(
    private val thenByComparator: Comparator<StationEstimationObservation>,
) : Comparator<StationEstimationObservation> {
    /**
     * thenByComparator decides first; capturedAtMillis only breaks its ties, older first.
     */
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int {
        val first = thenByComparator.compare(a, b)
        // For example, a tie between captures at 100 and 200 returns a negative value, so 100
        // sorts first.
        if (first != 0) return first
        return compareValues(a.capturedAtMillis, b.capturedAtMillis)
    }
}
