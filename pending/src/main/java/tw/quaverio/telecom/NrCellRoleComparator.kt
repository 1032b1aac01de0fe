package tw.quaverio.telecom

/**
 * NR 小区按角色的表格顺序（tableOrder）升序排序。
 */
class NrCellRoleComparator : Comparator<DisplayNrCell> {
    /**
     * Equal tableOrder gives 0; wrap in NrCellArfcnThenComparator to break ties.
     */
    override fun compare(a: DisplayNrCell, b: DisplayNrCell): Int =
        compareValues(tableOrder(a.role), tableOrder(b.role))
}
