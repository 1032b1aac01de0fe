/*
 * Orders display cells by the declaration order of their CellRole constants.
 */
package tw.quaverio.telecom

private class TableOrderComparator : Comparator<DisplayCell> {
    override fun compare(first: DisplayCell, second: DisplayCell): Int =
        compareValues(first.role.ordinal, second.role.ordinal)
}
