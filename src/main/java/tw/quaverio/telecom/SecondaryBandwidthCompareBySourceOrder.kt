package tw.quaverio.telecom

class SecondaryBandwidthCompareBySourceOrder : Comparator<DisplayCell> {
    /**
     * Ascending sourceOrder of the wrapped raw cell.
     */
    override fun compare(a: DisplayCell, b: DisplayCell): Int = compareValues(
        a.raw.sourceOrder,
        b.raw.sourceOrder
    )
}
