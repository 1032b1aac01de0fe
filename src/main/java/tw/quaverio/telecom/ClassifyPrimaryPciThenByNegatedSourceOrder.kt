/*
 * Defers to the wrapped comparator and breaks its ties by sourceOrder, highest first.
 */
package tw.quaverio.telecom

class ClassifyPrimaryPciThenByNegatedSourceOrder(
    private val thenBy: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Negation reverses the order: 5 and 3 become -5 and -3, so 5 comes first.
        return compareValues(
            -a.sourceOrder,
            -b.sourceOrder
        )
    }
}
