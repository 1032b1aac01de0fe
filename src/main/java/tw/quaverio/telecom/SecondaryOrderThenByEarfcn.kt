package tw.quaverio.telecom

class SecondaryOrderThenByEarfcn<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Ascending raw earfcn, consulted only when thenBy returns zero.
        return compareValues(
            (a as DisplayCell).raw.earfcn,
            (b as DisplayCell).raw.earfcn
        )
    }
}
