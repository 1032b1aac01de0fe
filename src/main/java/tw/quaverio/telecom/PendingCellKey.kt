package tw.quaverio.telecom

/**
 * Equality covers both fields, so one cell number under two stations stays distinct.
 */
private data class PendingCellKey(
    val stationKey: StationKey,
    val cell: Int,
)
