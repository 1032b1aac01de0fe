package tw.quaverio.telecom

class MeasuredForeignThenByDescendingRsrp<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // Strongest rsrp first; null maps to Int.MIN_VALUE, so missing readings sort last.
        return compareValues(
            (b as RawLteCell).rsrp ?: Int.MIN_VALUE,
            (a as RawLteCell).rsrp ?: Int.MIN_VALUE
        )
    }
}
