package tw.quaverio.telecom

/**
 * NR 小区按角色的表格顺序（ordinal）升序排序。
 */
internal class NrCellRoleComparator : Comparator<DisplayNrCell> {
    /**
     * Equal ordinals give 0; wrap in NrCellArfcnThenComparator to break ties.
     */
    override fun compare(a: DisplayNrCell, b: DisplayNrCell): Int =
        compareValues(a.role.ordinal, b.role.ordinal)
}
