/*
 * Defers to the wrapped comparator, then on a tie orders cells by RSRP, strongest first.
 */
package tw.quaverio.telecom

class MeasuredForeignThenByDescendingRsrp(
    private val thenByDescending: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        // A null RSRP becomes Int.MIN_VALUE, so cells without a reading land last.
        return compareValues(
            b.rsrp ?: Int.MIN_VALUE,
            a.rsrp ?: Int.MIN_VALUE
        )
    }
}
