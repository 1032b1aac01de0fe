/*
 * Defers to the wrapped comparator and breaks its ties by the raw cell's sourceOrder, smaller
 * values first.
 */
package tw.quaverio.telecom

class SecondaryOrderThenBySourceOrder(
    private val thenBy: Comparator<DisplayCell>
) : Comparator<DisplayCell> {
    override fun compare(a: DisplayCell, b: DisplayCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            a.raw.sourceOrder,
            b.raw.sourceOrder
        )
    }
}
