/*
 * Defers to the wrapped comparator, then breaks its ties by ascending RSRP.
 */
package tw.quaverio.telecom

class ClassifyPrimaryPciThenByRsrp(
    private val thenBy: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenBy.compare(a, b)
        if (comparison != 0) return comparison

        // A null RSRP counts as Int.MIN_VALUE, so cells without a reading sort first.
        return compareValues(
            a.rsrp ?: Int.MIN_VALUE,
            b.rsrp ?: Int.MIN_VALUE
        )
    }
}
