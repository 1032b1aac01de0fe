/*
 * Orders estimates newest first by their last observation's capture time; an estimate with empty
 * observations makes last() throw.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

/** 依最新觀測時間遞減排序 */
private class EstimateLatestObservationComparator : Comparator<StationPositionEstimate> {
    override fun compare(a: StationPositionEstimate, b: StationPositionEstimate): Int =
        compareValues(b.latestObservation.capturedAtMillis, a.latestObservation.capturedAtMillis)
}
