package tw.quaverio.telecom

class MeasuredForeignCompareByRegisteredDescending<T> : Comparator<T> {
    /**
     * Registered cells first; b and a are swapped because false sorts before true.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as RawLteCell).isRegistered,
        (a as RawLteCell).isRegistered
    )
}
