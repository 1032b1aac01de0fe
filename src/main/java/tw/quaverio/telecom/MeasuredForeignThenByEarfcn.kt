/*
 * Defers to the wrapped comparator; cells it ties are then ordered by ascending EARFCN, lowest
 * channel first.
 */
package tw.quaverio.telecom

class MeasuredForeignThenByEarfcn(
    private val thenBy: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            a.earfcn,
            b.earfcn
        )
    }
}
