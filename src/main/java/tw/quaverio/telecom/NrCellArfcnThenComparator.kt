/*
 * Wraps a comparator, such as NrCellRoleComparator, so that cells it ranks equal are then ordered
 * by raw nrarfcn.
 */
package tw.quaverio.telecom

/**
 * NR ARFCN 升序 tie-breaker：当前一比较器结果相同时，按 nrarfcn 升序。
 */
internal class NrCellArfcnThenComparator(
    private val thenBy: Comparator<DisplayNrCell>,
) : Comparator<DisplayNrCell> {
    override fun compare(a: DisplayNrCell, b: DisplayNrCell): Int {
        val cmp = thenBy.compare(a, b)
        if (cmp != 0) return cmp
        // Example: two cells with equal role and nrarfcn 630000 and 504990 sort 504990 first.
        return compareValues(a.raw.nrarfcn, b.raw.nrarfcn)
    }
}
