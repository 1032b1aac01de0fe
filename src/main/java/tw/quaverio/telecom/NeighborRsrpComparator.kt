package tw.quaverio.telecom

private class NeighborRsrpComparator(
    private val previous: Comparator<DisplayCell>,
) : Comparator<DisplayCell> {
    override fun compare(first: DisplayCell, second: DisplayCell): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        // Only neighbour cells with an RSRP in the plausible range are ranked, strongest first.
        val secondRsrp = second.raw.rsrp.takeIf {
            second.role == CellRole.NEIGHBOR && it in -140..<-43
        }
        val firstRsrp = first.raw.rsrp.takeIf {
            first.role == CellRole.NEIGHBOR && it in -140..<-43
        }
        // Arguments are swapped for descending order: -80 ranks before -100. Cells outside the
        // range become null, and null compares lowest, so they sort after ranked ones.
        return compareValues(secondRsrp, firstRsrp)
    }
}

/** Orders neighbour readings by RSRP (named apart from the DisplayCell comparator above). */
private class NeighborSignalRsrpComparator : Comparator<NeighborSignalObservation> {
    /**
     * Ascending by rsrp, so the strongest neighbor sorts last.
     */
    override fun compare(a: NeighborSignalObservation, b: NeighborSignalObservation): Int = compareValues(a.rsrp, b.rsrp)
}
