package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 support 遞減排序 */
private class EstimateEnbSupportComparator<T> : Comparator<T> {
    /**
     * Comparing b before a gives descending support; elements must be TaConsensusModel.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StationPositionEstimator.TaConsensusModel).support, (a as StationPositionEstimator.TaConsensusModel).support)
}
