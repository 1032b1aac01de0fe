package tw.quaverio.telecom

class MeasuredForeignThenByEarfcn<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Ascending earfcn, consulted only when thenBy reports a tie.
        return compareValues(
            (a as RawLteCell).earfcn,
            (b as RawLteCell).earfcn
        )
    }
}
