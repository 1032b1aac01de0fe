package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class EvidenceWeightComparator<T> : Comparator<T> {
    /**
     * Ascending evidence weight, so the heaviest observation sorts last; weight is recomputed per
     * call.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            StationPositionEstimator.observationEvidenceWeight(a as StationEstimationObservation),
            StationPositionEstimator.observationEvidenceWeight(b as StationEstimationObservation),
        )
}
