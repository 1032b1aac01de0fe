/*
 * Holds one station's plmn, tac, enb, cells, connection count, first and last connection times in
 * milliseconds, EN-DC flag, position estimates and connection history; rat defaults to LTE and the
 * lists default to empty.
 */
package tw.quaverio.telecom

data class StoredStation(
    val rat: RadioAccessTechnology = RadioAccessTechnology.LTE,
    val plmn: String,
    val tac: Int,
    val enb: Long,
    val connectionCount: Int,
    val firstConnectedAtMillis: Long,
    val lastConnectedAtMillis: Long,
    val cells: List<StoredCell>,
    val hasEndcConnection: Boolean = false,
    val positionEstimates: List<StoredStationPositionEstimate> = emptyList(),
    val connectionHistory: List<StoredStationConnection> = emptyList()
)
