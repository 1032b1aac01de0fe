/*
 * Orders position estimates newest first by passing the observation times to compareValues in
 * reversed order.
 */
package tw.quaverio.telecom

private class ObservedAtDescendingComparator : Comparator<StoredStationPositionEstimate> {
    override fun compare(
        first: StoredStationPositionEstimate,
        second: StoredStationPositionEstimate,
    ): Int = compareValues(second.observedAtMillis, first.observedAtMillis)
}
