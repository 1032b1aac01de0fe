/*
 * Defers to the wrapped comparator, then on a tie puts cells with status 1 (PRIMARY_SERVING) ahead
 * of all others by comparing b first.
 */
package tw.quaverio.telecom

class MeasuredForeignThenByDescendingPrimaryStatus(
    private val thenByDescending: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            b.connectionStatus == 1,
            a.connectionStatus == 1
        )
    }
}
