package tw.quaverio.telecom

class SecondaryBandwidthCompareByEarfcn<T> : Comparator<T> {
    /**
     * Ascending raw earfcn; arguments that are not DisplayCell throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as DisplayCell).raw.earfcn,
        (b as DisplayCell).raw.earfcn
    )
}
