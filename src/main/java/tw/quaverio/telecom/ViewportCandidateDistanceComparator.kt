/*
 * Orders viewport candidates nearest first by their distance from a fixed centre point.
 */
package tw.quaverio.telecom

internal class ViewportCandidateDistanceComparator(
    private val centreX: Float,
    private val centreY: Float,
) : Comparator<ViewportCandidate> {
    override fun compare(
        left: ViewportCandidate,
        right: ViewportCandidate,
    ): Int {
        val leftDx = left.x - centreX
        val leftDy = left.y - centreY
        val rightDx = right.x - centreX
        val rightDy = right.y - centreY
        // Compares squared distances, which keeps the same order with no square root; for example,
        // from centre (0,0), a candidate at (3,4) gives 25 and sorts before one at (6,0), which
        // gives 36.
        return compareValues(
            leftDx * leftDx + leftDy * leftDy,
            rightDx * rightDx + rightDy * rightDy,
        )
    }
}
