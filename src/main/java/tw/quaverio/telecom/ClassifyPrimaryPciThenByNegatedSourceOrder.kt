package tw.quaverio.telecom

class ClassifyPrimaryPciThenByNegatedSourceOrder<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Negation gives descending sourceOrder, so 3 sorts before 1 on a tie.
        return compareValues(
            -(a as RawLteCell).sourceOrder,
            -(b as RawLteCell).sourceOrder
        )
    }
}
