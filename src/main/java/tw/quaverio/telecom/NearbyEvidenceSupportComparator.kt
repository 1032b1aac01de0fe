/*
 * Orders TaConsensusModel by support, highest first; passing b before a flips compareValues, and
 * equal support gives 0.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 support 遞減排序 */
private class NearbyEvidenceSupportComparator : Comparator<StationPositionEstimator.TaConsensusModel> {
    override fun compare(a: StationPositionEstimator.TaConsensusModel, b: StationPositionEstimator.TaConsensusModel): Int =
        compareValues(b.support, a.support)
}
