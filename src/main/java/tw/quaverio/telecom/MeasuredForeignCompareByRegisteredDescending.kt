/*
 * Puts registered cells before unregistered ones; swapping the arguments reverses
 * false-before-true.
 */
package tw.quaverio.telecom

class MeasuredForeignCompareByRegisteredDescending : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int = compareValues(
        b.isRegistered,
        a.isRegistered
    )
}
