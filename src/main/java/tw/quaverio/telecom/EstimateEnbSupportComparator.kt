package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 support 遞減排序 */
private class EstimateEnbSupportComparator : Comparator<StationPositionEstimator.TaConsensusModel> {
    /**
     * Comparing b before a gives descending support.
     */
    override fun compare(a: StationPositionEstimator.TaConsensusModel, b: StationPositionEstimator.TaConsensusModel): Int =
        compareValues(b.support, a.support)
}
