package tw.quaverio.telecom

class SecondaryBandwidthCompareBySourceOrder<T> : Comparator<T> {
    /**
     * Ascending sourceOrder of the wrapped raw cell; arguments must be DisplayCell.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as DisplayCell).raw.sourceOrder,
        (b as DisplayCell).raw.sourceOrder
    )
}
