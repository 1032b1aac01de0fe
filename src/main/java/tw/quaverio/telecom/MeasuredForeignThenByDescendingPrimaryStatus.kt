package tw.quaverio.telecom

class MeasuredForeignThenByDescendingPrimaryStatus<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // On a tie, status 1 (PRIMARY_SERVING) sorts first; arguments are swapped for descending.
        return compareValues(
            (b as RawLteCell).connectionStatus == 1,
            (a as RawLteCell).connectionStatus == 1
        )
    }
}
