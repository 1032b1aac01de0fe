/*
 * Defers to the wrapped comparator; only on a tie does it compare the raw EARFCN, lower value
 * first.
 */
package tw.quaverio.telecom

class SecondaryOrderThenByEarfcn(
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
