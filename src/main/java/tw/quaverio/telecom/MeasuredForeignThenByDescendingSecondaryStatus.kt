package tw.quaverio.telecom

class MeasuredForeignThenByDescendingSecondaryStatus<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // On remaining ties, status 2 (SECONDARY_SERVING) sorts first; arguments are swapped for
        // descending.
        return compareValues(
            (b as RawLteCell).connectionStatus == 2,
            (a as RawLteCell).connectionStatus == 2
        )
    }
}
