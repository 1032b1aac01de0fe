/*
 * Base ordering for display cells, read through the raw record each display cell wraps.
 */
package tw.quaverio.telecom

class SecondaryBandwidthCompareByEarfcn : Comparator<DisplayCell> {
    /**
     * Ascending raw earfcn.
     */
    override fun compare(a: DisplayCell, b: DisplayCell): Int = compareValues(
        a.raw.earfcn,
        b.raw.earfcn
    )
}
