package tw.quaverio.telecom

class ClassifyThenByEarfcn<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Lower earfcn sorts first, consulted only when thenBy returns zero.
        return compareValues(
            (a as RawLteCell).earfcn,
            (b as RawLteCell).earfcn
        )
    }
}
