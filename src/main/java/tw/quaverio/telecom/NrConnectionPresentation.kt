/*
 * Picks the role column text. In SA, a P row with TAC 0 shows D. In NSA, inferred serving rows
 * keep their label beside any P, show P when they are the only serving row, and otherwise show
 * "-".
 */
package tw.quaverio.telecom

internal fun DisplayNrCell.nrConnectionTableRole(
    cells: List<DisplayNrCell>,
    isSa: Boolean,
): String {
    if (isSa) {
        return if (role == NrCellRole.PRIMARY && raw.tac == 0) "D" else roleDisplay
    }
    if (!directOnly || role == NrCellRole.NEIGHBOR) return roleDisplay
    val servingCells = cells.filter { it.role != NrCellRole.NEIGHBOR }
    // An inferred cell keeps its role only beside an explicit P.
    val hasExplicitPrimary = servingCells.any { it.role == NrCellRole.PRIMARY }
    return when {
        hasExplicitPrimary -> roleDisplay
        servingCells.size == 1 -> "P"
        else -> "-"
    }
}
