package tw.quaverio.telecom

class SecondaryOrderThenBySourceOrder<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Ties from thenBy fall back to ascending raw sourceOrder.
        return compareValues(
            (a as DisplayCell).raw.sourceOrder,
            (b as DisplayCell).raw.sourceOrder
        )
    }
}
