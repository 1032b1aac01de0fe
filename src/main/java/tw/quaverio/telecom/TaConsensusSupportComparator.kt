package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 support 遞減排序 */
private class TaConsensusSupportComparator<T> : Comparator<T> {
    /**
     * Comparing b before a yields descending support, strongest model first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StationPositionEstimator.TaConsensusModel).support, (a as StationPositionEstimator.TaConsensusModel).support)
}
