/*
 * Orders observations by StationPositionEstimator.observationEvidenceWeight ascending, lowest
 * weight first; both weights are recomputed on every comparison.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class EvidenceWeightComparator : Comparator<StationEstimationObservation> {
    override fun compare(a: StationEstimationObservation, b: StationEstimationObservation): Int =
        compareValues(
            StationPositionEstimator.observationEvidenceWeight(a),
            StationPositionEstimator.observationEvidenceWeight(b),
        )
}
