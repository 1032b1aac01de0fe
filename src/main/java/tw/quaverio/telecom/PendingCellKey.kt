/*
 * Pairs a station key with a cell number, and data-class equality compares both fields, so it can
 * serve as a map or set key.
 */
package tw.quaverio.telecom

internal data class PendingCellKey(
    val stationKey: StationKey,
    val cell: Int,
)
