/*
 * Defers to the wrapped comparator; only when it reports a tie are cells ordered by ascending
 * EARFCN.
 */
package tw.quaverio.telecom

class ClassifyThenByEarfcn(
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
