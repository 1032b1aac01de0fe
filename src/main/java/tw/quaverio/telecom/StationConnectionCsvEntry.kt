/*
 * Pairs a StationKey with its StoredStationConnection as one CSV entry.
 */
package tw.quaverio.telecom

internal data class StationConnectionCsvEntry(
    val key: StationKey,
    val connection: StoredStationConnection,
)
