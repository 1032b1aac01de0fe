/*
 * Wraps another estimate comparator and, only when it reports a tie, breaks the tie by each
 * estimate's latest observation capture time.
 */
package tw.quaverio.telecom

private class CapturedAtTieBreaker(
    private val base: Comparator<StationPositionEstimate>,
) : Comparator<StationPositionEstimate> {
    override fun compare(left: StationPositionEstimate, right: StationPositionEstimate): Int {
        val baseCompare = base.compare(left, right)
        if (baseCompare != 0) return baseCompare
        // Ascending here, so the estimate with the earlier latest capture sorts first.
        return compareValues(left.latestObservation.capturedAtMillis, right.latestObservation.capturedAtMillis)
    }
}
