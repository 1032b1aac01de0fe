/*
 * Defers to the wrapped comparator, then on a tie puts registered cells before unregistered ones
 * by swapping a and b.
 */
package tw.quaverio.telecom

class ClassifyThenByRegisteredDescending(
    private val thenByDescending: Comparator<RawLteCell>
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int {
        val comparison = thenByDescending.compare(a, b)
        if (comparison != 0) return comparison

        return compareValues(
            b.isRegistered,
            a.isRegistered
        )
    }
}
