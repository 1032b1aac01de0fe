package tw.quaverio.telecom

class SecondaryOrderCompareByInferred<T> : Comparator<T> {
    /**
     * Non-inferred cells sort before inferred ones, since false precedes true.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as DisplayCell).isInferred,
        (b as DisplayCell).isInferred
    )
}
