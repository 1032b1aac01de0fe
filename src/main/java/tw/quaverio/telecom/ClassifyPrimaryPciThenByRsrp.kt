package tw.quaverio.telecom

class ClassifyPrimaryPciThenByRsrp<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // Null rsrp maps to Int.MIN_VALUE, so missing readings sort first here.
        return compareValues(
            (a as RawLteCell).rsrp ?: Int.MIN_VALUE,
            (b as RawLteCell).rsrp ?: Int.MIN_VALUE
        )
    }
}
