/*
 * Refines another DisplayCell ordering: only when it calls two cells equal are they ordered by
 * their raw EARFCN, ascending.
 */
package tw.quaverio.telecom

private class EarfcnTieBreakComparator(
    private val previous: Comparator<DisplayCell>,
) : Comparator<DisplayCell> {
    override fun compare(first: DisplayCell, second: DisplayCell): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        return compareValues(first.raw.earfcn, second.raw.earfcn)
    }
}
