package tw.quaverio.telecom

class ClassifyPrimaryPciThenByStatus<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Arguments are not swapped, so status 2 sorts after other statuses on a tie.
        return compareValues(
            (a as RawLteCell).connectionStatus == 2,
            (b as RawLteCell).connectionStatus == 2
        )
    }
}
