package tw.quaverio.telecom

class ClassifyThenByRegisteredDescending<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // On a tie, registered cells come first because the arguments are swapped.
        return compareValues(
            (b as RawLteCell).isRegistered,
            (a as RawLteCell).isRegistered
        )
    }
}
