/*
 * Pairs a stored station with its position estimate, and key rebuilds a StationKey on each read.
 */
package tw.quaverio.telecom

internal data class StationPositionCsvEntry(
    val station: StoredStation,
    val estimate: StoredStationPositionEstimate
) {
    val key: StationKey
        get() = StationKey(station.rat, station.plmn, station.tac, station.enb)
}
