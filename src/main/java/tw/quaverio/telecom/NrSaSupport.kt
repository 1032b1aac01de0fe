/*
 * Picks the serving NR SA cell from a snapshot and builds the display list. In that list the
 * primary cell is marked serving, and its missing signal values are taken from a placeholder entry
 * that has negative NCI and ARFCN. Placeholders are then dropped.
 */
package tw.quaverio.telecom

import android.telephony.CellInfo

internal fun NetworkSnapshot.nrSaPrimaryCell(): RawNrCell? {
    if (rat != RadioAccessTechnology.NR_SA) return null
    val candidates = allNrCells.filter {
        it.nci in 0L..0xFFFFFFFFFL && it.tac in 0..0xFFFFFF
    }
    // When out of service, the strongest TAC-0 candidate wins before any other rule.
    if (!isInService) {
        candidates.filter { it.tac == 0 }
            .maxByOrNull { it.ssRsrp ?: Int.MIN_VALUE }
            ?.let { return it }
    }
    // Fallback order is a cell flagged registered or primary-serving, then a lone candidate, then
    // the strongest cell whose ARFCN maps to this carrier. Otherwise the result is null.
    return candidates.firstOrNull { it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING }
        ?: candidates.singleOrNull()
        ?: candidates
            .filter { TaiwanNrBands.carrierForArfcn(it.nrarfcn) == carrier }
            .maxByOrNull { it.ssRsrp ?: Int.MIN_VALUE }
}

internal fun NetworkSnapshot.nrSaDisplayInput(): List<RawNrCell> {
    val primary = nrSaPrimaryCell() ?: return allNrCells
    val unavailablePlaceholder = allNrCells.firstOrNull { it.nci < 0L && it.nrarfcn < 0 }
    // indexOf uses equality, so only the first equal entry is marked primary.
    val primaryIndex = allNrCells.indexOf(primary)
    return allNrCells.mapIndexedNotNull { index, cell ->
        if (cell.nci < 0L && cell.nrarfcn < 0) return@mapIndexedNotNull null
        if (index != primaryIndex) return@mapIndexedNotNull cell
        cell.copy(
            ssRsrp = cell.ssRsrp ?: unavailablePlaceholder?.ssRsrp,
            ssRsrq = cell.ssRsrq ?: unavailablePlaceholder?.ssRsrq,
            ssSinr = cell.ssSinr ?: unavailablePlaceholder?.ssSinr,
            isRegistered = true,
            connectionStatus = CellInfo.CONNECTION_PRIMARY_SERVING,
            timingAdvance = cell.timingAdvance ?: unavailablePlaceholder?.timingAdvance,
        )
    }
}
