package tw.quaverio.telecom

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class StationDatabaseRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val legacyManualNrPreferences = context.getSharedPreferences(
        "manual_nr_profile_selections",
        Context.MODE_PRIVATE
    )

    private val _stations = MutableStateFlow(readStations())
    val stations: StateFlow<List<StoredStation>> = _stations.asStateFlow()
    private var manualNrSelections = readManualNrSelections()

    private fun writeStations(stations: List<StoredStation>) {
        val root = JSONObject().put("version", 7)
        val array = JSONArray()
        stations.forEach { station ->
            val stationJson = JSONObject().apply {
                put("", station.rat.name)
                put("", station.plmn)
                put("", station.tac)
                put("", station.enb)
                put("connections", station.connectionCount)
                put("first", station.firstConnectedAtMillis)
                put("last", station.lastConnectedAtMillis)
                put("has_endc", station.hasEndcConnection)
                val connectionHistory = JSONArray()
                station.connectionHistory.forEach { connection ->
                    connectionHistory.put(
                        JSONObject()
                            .put("connected_at", connection.connectedAtMillis)
                            .put("cell", connection.cell)
                            .put("", connection.pci)
                            .put("band", connection.primaryBand.bandNumber)
                            .put("", connection.primaryBand.earfcn)
                    )
                }
                put("connection_history", connectionHistory)
                val positionEstimates = JSONArray()
                station.positionEstimates.forEach { estimate ->
                    positionEstimates.put(JSONObject().apply {
                        put("location_id", estimate.locationId)
                        put("latitude", estimate.latitude)
                        put("longitude", estimate.longitude)
                        put("uncertainty_m", estimate.uncertaintyMeters)
                        put("weight", estimate.confidenceWeight)
                        estimate.sectorCenterDegrees?.let { put("sector_degrees", it) }
                        estimate.sectorCount?.let { put("sector_count", it) }
                        val sectorAssignments = JSONArray()
                        estimate.sectors.forEach { sector ->
                            sectorAssignments.put(JSONObject()
                                .put("", sector.pci)
                                .put("degrees", sector.centerDegrees))
                        }
                        put("sectors", sectorAssignments)
                        put("", estimate.pci)
                        put("observed_at", estimate.observedAtMillis)
                        put("observation_count", estimate.observationCount)
                        put("solver_revision", estimate.solverRevision)
                    })
                }
                put("position_estimates", positionEstimates)
                put("cells", JSONArray().apply {
                    station.cells.forEach { cell ->
                        put(JSONObject().apply {
                            put("cell", cell.cell)
                            put("", cell.pci)
                            put("bands", JSONArray().apply {
                                cell.bands.forEach { band ->
                                    put(JSONObject().put("band", band.bandNumber).put("", band.earfcn))
                                }
                            })
                        })
                    }
                })
            }
            array.put(stationJson)
        }
        root.put("stations", array)
        root.put(
            "manual_nr_selections",
            JSONArray().apply {
                manualNrSelections.forEach { selection ->
                    put(JSONObject().apply {
                        put("carrier", selection.carrier.name)
                        put("", selection.enb)
                        put("", selection.pci)
                        put("", selection.earfcn)
                        put("profile", selection.profileToken)
                    })
                }
            }
        )
        preferences.edit().putString("stations_v1", root.toString()).apply()
    }

    private fun migrateLegacyManualNrSelections() {
        val legacySelections = legacyManualNrPreferences.all.mapNotNull { (key, value) ->
            val stored = value as? String ?: return@mapNotNull null
            val parts = key.removePrefix("nr_anchor:").split(
                *charArrayOf()
            )
            if (!key.startsWith("nr_anchor:") || parts.size != 4) return@mapNotNull null
            val carrier = Carrier.entries.firstOrNull { candidate ->
                candidate.name == parts[0]
            } ?: return@mapNotNull null
            val enb = parts[1].toLongOrNull()
            val pci = parts[2].toIntOrNull()
            val earfcn = parts[3].toIntOrNull()
            if (
                carrier == Carrier.UNKNOWN ||
                enb == null || enb !in VALID_ENB_RANGE ||
                pci == null || pci !in VALID_PCI_RANGE ||
                earfcn == null || earfcn < 0 ||
                TaiwanNrBands.manualPrimaryProfile(carrier, stored) == null
            ) {
                return@mapNotNull null
            }
            StoredManualNrSelection(carrier, enb, pci, earfcn, stored)
        }
        if (legacySelections.isEmpty()) return
        // Selections already stored win over legacy entries with the same anchor.
        val mergedById = manualNrSelections.associateBy(StoredManualNrSelection::anchorId).toMutableMap()
        legacySelections.forEach { selection -> mergedById.putIfAbsent(selection.anchorId(), selection) }
        val merged = mergedById.values.sortedBy { it.anchorId() }
        if (merged != manualNrSelections) {
            manualNrSelections = merged
            writeStations(_stations.value)
        }
        legacyManualNrPreferences.edit().clear().apply()
    }

    private fun List<StoredManualNrSelection>.toCsvValue(): String = joinToString(";") { selection ->
        "${selection.carrier.name}|${selection.enb}|${selection.pci}|${selection.earfcn}|" +
            selection.profileToken
    }

    private fun parseManualNrSelections(value: String): List<StoredManualNrSelection>? {
        val selections = value.split(*charArrayOf()).filter(String::isNotBlank).map { item ->
            val parts = item.split(*charArrayOf(), limit = 5)
            if (parts.size != 5) return null
            val carrier = Carrier.entries.firstOrNull { candidate ->
                candidate.name == parts[0]
            } ?: return null
            val enb = parts[1].toLongOrNull() ?: return null
            val pci = parts[2].toIntOrNull() ?: return null
            val earfcn = parts[3].toIntOrNull() ?: return null
            val profileToken = parts[4]
            if (
                carrier == Carrier.UNKNOWN ||
                enb !in VALID_ENB_RANGE ||
                pci !in VALID_PCI_RANGE ||
                earfcn !in 0..Int.MAX_VALUE ||
                TaiwanNrBands.manualPrimaryProfile(carrier, profileToken) == null
            ) {
                return null
            }
            StoredManualNrSelection(carrier, enb, pci, earfcn, profileToken)
        }
        return selections
            .distinctBy(StoredManualNrSelection::anchorId)
            .sortedBy { it.anchorId() }
    }

    private fun List<StationConnectionCsvEntry>.toConnectionHistoryCsvValue(): String =
        joinToString(";") { entry ->
            listOf(
                entry.key.plmn,
                entry.key.rat.name,
                entry.key.tac.toString(),
                entry.key.enb.toString(),
                entry.connection.connectedAtMillis.toString(),
                entry.connection.cell.toString(),
                entry.connection.pci.toString(),
                entry.connection.primaryBand.bandNumber.toString(),
                entry.connection.primaryBand.earfcn.toString()
            ).joinToString("|")
        }

    private fun parseConnectionHistory(value: String): List<StationConnectionCsvEntry>? {
        val entries = mutableListOf<StationConnectionCsvEntry>()
        for (item in value.split(*charArrayOf()).filter(String::isNotBlank)) {
            val parts = item.split(*charArrayOf())
            if (parts.size != 9) return null
            val plmn = parts[0].takeIf(String::isNotBlank) ?: return null
            val rat = RadioAccessTechnology.entries.firstOrNull { it.name == parts[1] } ?: return null
            val tac = parts[2].toIntOrNull() ?: return null
            val enb = parts[3].toLongOrNull() ?: return null
            val connectedAt = parts[4].toLongOrNull() ?: return null
            val cell = parts[5].toIntOrNull() ?: return null
            val pci = parts[6].toIntOrNull() ?: return null
            val band = parts[7].toIntOrNull() ?: return null
            val earfcn = parts[8].toIntOrNull() ?: return null
            if (
                rat != RadioAccessTechnology.LTE ||
                tac !in VALID_TAC_RANGE ||
                enb !in VALID_ENB_RANGE ||
                connectedAt < 0L ||
                cell < 0 ||
                pci !in VALID_PCI_RANGE ||
                band <= 0 ||
                earfcn < 0
            ) {
                return null
            }
            entries += StationConnectionCsvEntry(
                key = StationKey(rat, plmn, tac, enb),
                connection = StoredStationConnection(
                    connectedAtMillis = connectedAt,
                    cell = cell,
                    pci = pci,
                    primaryBand = StoredBand(band, earfcn).normalized()
                )
            )
        }
        return entries
    }

    private fun normalizeConnectionHistory(
        values: List<StoredStationConnection>
    ): List<StoredStationConnection> = values
        .asSequence()
        .filter { value ->
            value.connectedAtMillis >= 0L &&
                value.cell >= 0 &&
                value.pci in VALID_PCI_RANGE &&
                value.primaryBand.bandNumber > 0 &&
                value.primaryBand.earfcn >= 0
        }
        .map { value -> value.copy(primaryBand = value.primaryBand.normalized()) }
        .distinctBy { value ->
            listOf(
                value.connectedAtMillis,
                value.cell,
                value.pci,
                value.primaryBand.bandNumber,
                value.primaryBand.earfcn
            )
        }
        .sortedWith(
            compareByDescending<StoredStationConnection> { it.connectedAtMillis }
                .thenBy { it.cell }
                .thenBy { it.pci }
        )
        .toList()

    private fun mergeConnectionHistory(
        first: List<StoredStationConnection>,
        second: List<StoredStationConnection>
    ): List<StoredStationConnection> =
        normalizeConnectionHistory(first + second)

    private fun List<StationPositionCsvEntry>.toPositionEstimatesCsvValue(): String =
        joinToString(";") { entry ->
            val estimate = entry.estimate
            listOf(
                entry.station.plmn,
                entry.station.tac.toString(),
                entry.station.enb.toString(),
                estimate.locationId,
                estimate.latitude.toString(),
                estimate.longitude.toString(),
                estimate.uncertaintyMeters.toString(),
                estimate.confidenceWeight.toString(),
                estimate.sectorCenterDegrees?.toString().orEmpty(),
                estimate.sectorCount?.toString().orEmpty(),
                estimate.pci.toString(),
                estimate.observedAtMillis.toString(),
                estimate.observationCount.toString(),
                estimate.sectors.joinToString(",") { sector ->
                    "${sector.pci}@${sector.centerDegrees}"
                },
                estimate.solverRevision
            ).joinToString("|")
        }

}

private data class StationPositionCsvEntry(
    val station: StationKey,
    val estimate: StoredStationPositionEstimate
)

private data class StationConnectionCsvEntry(
    val key: StationKey,
    val connection: StoredStationConnection
)

private data class StationKey(
    val rat: RadioAccessTechnology,
    val plmn: String,
    val tac: Int,
    val enb: Long
)
