package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依最新觀測時間遞減排序 */
private class EstimateLatestObservationComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so the most recent capture sorts first; empty observations throw.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StationPositionEstimate).latestObservation.capturedAtMillis, (a as StationPositionEstimate).latestObservation.capturedAtMillis)
}
