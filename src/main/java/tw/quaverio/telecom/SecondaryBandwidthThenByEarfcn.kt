/*
 * Defers to the wrapped display-cell comparator and breaks its ties by the raw cell's EARFCN,
 * ascending, so 1275 comes before 3650.
 */
package tw.quaverio.telecom

class SecondaryBandwidthThenByEarfcn(
    private val thenBy: Comparator<DisplayCell>
) : Comparator<DisplayCell> {
    override fun compare(a: DisplayCell, b: DisplayCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            a.raw.earfcn,
            b.raw.earfcn
        )
    }
}
