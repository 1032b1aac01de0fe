package tw.quaverio.telecom

class ClassifyThenBySecondaryStatusDescending<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // On a tie, connectionStatus 2 (SECONDARY_SERVING) sorts ahead; b and a are swapped for
        // descending.
        return compareValues(
            (b as RawLteCell).connectionStatus == 2,
            (a as RawLteCell).connectionStatus == 2
        )
    }
}
