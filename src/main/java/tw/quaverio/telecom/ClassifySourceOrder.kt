package tw.quaverio.telecom

class ClassifySourceOrder<T> : Comparator<T> {
    /**
     * Ascending sourceOrder; any argument that is not a RawLteCell throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as RawLteCell).sourceOrder,
        (b as RawLteCell).sourceOrder
    )
}
