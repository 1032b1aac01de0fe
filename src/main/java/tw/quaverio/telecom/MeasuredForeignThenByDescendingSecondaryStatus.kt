/*
 * Defers to the wrapped comparator, then on a tie moves cells whose status is 2
 * (SECONDARY_SERVING) ahead, because b is compared before a.
 */
package tw.quaverio.telecom

class MeasuredForeignThenByDescendingSecondaryStatus(
    private val thenByDescending: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            b.connectionStatus == 2,
            a.connectionStatus == 2
        )
    }
}
