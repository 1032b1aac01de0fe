package tw.quaverio.telecom

class SecondaryBandwidthThenByEarfcn<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Lower raw earfcn sorts first, only when thenBy finds the two equal.
        return compareValues(
            (a as DisplayCell).raw.earfcn,
            (b as DisplayCell).raw.earfcn
        )
    }
}
