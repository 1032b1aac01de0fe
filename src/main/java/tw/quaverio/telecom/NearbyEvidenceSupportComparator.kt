package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依 support 遞減排序 */
private class NearbyEvidenceSupportComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so the highest support sorts first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StationPositionEstimator.TaConsensusModel).support, (a as StationPositionEstimator.TaConsensusModel).support)
}
