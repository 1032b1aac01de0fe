/*
 * Defers to the wrapped comparator, then puts cells with status 2, the SECONDARY_SERVING code,
 * after the rest.
 */
package tw.quaverio.telecom

class ClassifyPrimaryPciThenByStatus(
    private val thenBy: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            a.connectionStatus == 2,
            b.connectionStatus == 2
        )
    }
}
