/*
 * Maps hasPosition to 0 or 1, so an ascending sort puts estimates without a position before those
 * with one.
 */
package tw.quaverio.telecom

private class HasPositionComparator : Comparator<StationPositionEstimate> {
    override fun compare(left: StationPositionEstimate, right: StationPositionEstimate): Int =
        compareValues(if (left.hasPosition) 1 else 0, if (right.hasPosition) 1 else 0)
}
