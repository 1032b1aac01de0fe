/*
 * Pairs an estimate with float x and y coordinates, which the distance comparator measures from
 * its centre.
 */
package tw.quaverio.telecom

internal data class ViewportCandidate(
    val estimate: StationPositionEstimate,
    val x: Float,
    val y: Float,
)
