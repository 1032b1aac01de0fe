package tw.quaverio.telecom

import android.content.SharedPreferences
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the station store kept as one JSON string in SharedPreferences. Invalid records are
 * dropped rather than repaired.
 */
class StationDatabaseRepository(
    private val preferences: SharedPreferences,
    private val stations: StateFlow<List<StoredStation>>
) {
    private fun readDatabase(): PersistedDatabase {
        // Any exception while parsing discards the whole store, not just the bad entry, and the
        // default PersistedDatabase() is returned instead.
        return runCatching {
            // If the key is absent or holds null, parsing starts from an empty station list.
            val root = JSONObject(preferences.getString(STORE_V1, EMPTY_STORE) ?: EMPTY_STORE)
            val stationArray = root.optJSONArray("stations") ?: JSONArray()
            // Stations come out newest lastSeen first, and EN-DC markers are then spread across
            // sibling stations.
            val stations = buildList {
                for (index in 0 until stationArray.length()) {
                    val item = stationArray.optJSONObject(index) ?: continue
                    val plmn = item.optString("plmn")
                    // A missing or unrecognised RAT name is read as LTE rather than rejecting the
                    // station.
                    val rat = RadioAccessTechnology.entries.firstOrNull {
                        it.name == item.optString("rat")
                    } ?: RadioAccessTechnology.LTE
                    val tac = item.optInt("tac", -1)
                    val enb = item.optLong("enb", -1L)
                    // Negative counts are clamped to 0 instead of rejecting the station.
                    val connections = item.optInt("connections", 0).coerceAtLeast(0)
                    val firstSeen = item.optLong("first", -1L)
                    val lastSeen = item.optLong("last", -1L)
                    val hasEndc = item.optBoolean("has_endc", false)
                    // Rejects the whole station when a required field is missing or inconsistent,
                    // e.g. first=100, last=50.
                    if (
                        plmn.isBlank() ||
                        !validAreaCode(rat, tac) ||
                        !validStationId(rat, enb) ||
                        firstSeen < 0 ||
                        lastSeen < firstSeen
                    ) continue

                    val cellArray = item.optJSONArray("cells") ?: JSONArray()
                    // One entry per cell id; among duplicates the lowest PCI wins.
                    val cells = buildList {
                        for (cellIndex in 0 until cellArray.length()) {
                            val cellObject = cellArray.optJSONObject(cellIndex) ?: continue
                            val cell = cellObject.optInt("cell", -1)
                            val pci = cellObject.optInt("pci", -1)
                            if (cell < 0 || !validPhysicalCellId(rat, pci)) continue
                            val bandArray = cellObject.optJSONArray("bands") ?: JSONArray()
                            val bands = buildList {
                                for (bandIndex in 0 until bandArray.length()) {
                                    val bandObject = bandArray.optJSONObject(bandIndex) ?: continue
                                    val band = bandObject.optInt("band", -1)
                                    val earfcn = bandObject.optInt("earfcn", -1)
                                    if (band > 0 && earfcn >= 0) {
                                        add(StoredBand(band, earfcn).normalized())
                                    }
                                }
                            }.distinct().sorted()
                            // A cell with no valid band is dropped, so a station can end up with
                            // no cells.
                            if (bands.isNotEmpty()) add(StoredCell(cell, pci, bands))
                        }
                    }.groupBy { it.cell }
                        .mapNotNull { (_, duplicates) -> duplicates.minByOrNull { it.pci } }
                        .sortedBy { it.cell }
                    val locationArray = item.optJSONArray("position_estimates")
                    val locationEstimates = buildList {
                        for (locationIndex in 0 until (locationArray?.length() ?: 0)) {
                            val locationObject = locationArray?.optJSONObject(locationIndex)
                                ?: continue
                            // When "location_id" is absent or not a number, "cell_group" is read
                            // instead; if both are missing, -1 fails the clusterId > 0 check.
                            val clusterId = locationObject.optInt(
                                "location_id",
                                locationObject.optInt("cell_group", -1)
                            )
                            val latitude = locationObject.optDouble("latitude", Double.NaN)
                            val longitude = locationObject.optDouble("longitude", Double.NaN)
                            // NaN defaults make missing numbers fail the checks below, because
                            // every comparison with NaN is false. A missing uncertainty, weight,
                            // latitude or longitude therefore drops the estimate.
                            val uncertainty = locationObject.optDouble(
                                "uncertainty_m",
                                Double.NaN
                            ).toFloat()
                            val weight = locationObject.optDouble("weight", Double.NaN).toFloat()
                            // A missing key means no sector bearing (null). A present but
                            // non-numeric value becomes NaN, which fails the range check below and
                            // drops the whole estimate.
                            val sectorDegrees = if (locationObject.has("sector_degrees")) {
                                locationObject.optDouble("sector_degrees", Double.NaN).toFloat()
                            } else null
                            // An out-of-range or missing sector count becomes null instead of
                            // rejecting the estimate.
                            val sectorCount = locationObject.optInt("sector_count", -1)
                                .takeIf { it in 2..4 }
                            val primaryPci = locationObject.optInt("pci", -1)
                            val observedAt = locationObject.optLong("observed_at", -1L)
                            val observationCount = locationObject.optInt("observation_count", -1)
                            // A missing or negative revision is read as 0.
                            val estimateEpoch = locationObject.optInt("solver_revision", 0)
                                .coerceAtLeast(0)
                            val sectorArray = locationObject.optJSONArray("sectors")
                            val sectors = buildList {
                                for (sectorIndex in 0 until (sectorArray?.length() ?: 0)) {
                                    val sectorObject = sectorArray?.optJSONObject(sectorIndex)
                                        ?: continue
                                    val sectorPci = sectorObject.optInt("pci", -1)
                                    val degrees = sectorObject.optDouble(
                                        "degrees",
                                        Double.NaN
                                    ).toFloat()
                                    if (sectorPci !in VALID_PCI_RANGE || degrees !in 0f..360f) {
                                        continue
                                    }
                                    add(StoredStationSector(sectorPci, degrees))
                                }
                            }.distinctBy { it.pci }
                                .sortedBy { it.degrees }
                            // An estimate needs at least two observations and a bearing inside
                            // 0..360 when one is given.
                            if (
                                clusterId > 0 &&
                                latitude in -90.0..90.0 &&
                                longitude in -180.0..180.0 &&
                                uncertainty > 0f &&
                                weight >= 0f &&
                                primaryPci in VALID_PCI_RANGE &&
                                observedAt >= 0L &&
                                observationCount >= 2 &&
                                (sectorDegrees == null || sectorDegrees in 0f..360f)
                            ) {
                                add(StoredStationPositionEstimate(
                                    clusterId, latitude, longitude,
                                    uncertainty, weight, sectorDegrees, sectorCount, primaryPci,
                                    observedAt, observationCount, sectors, estimateEpoch
                                ))
                            }
                        }
                    }
                    val historyArray = item.optJSONArray("connection_history")
                    val connectionHistory = buildList {
                        for (historyIndex in 0 until (historyArray?.length() ?: 0)) {
                            // Only LTE stations keep a connection history; for any other RAT the
                            // list stays empty.
                            if (rat != RadioAccessTechnology.LTE) break
                            val historyObject = historyArray?.optJSONObject(historyIndex) ?: continue
                            val connectedAt = historyObject.optLong("connected_at", -1L)
                            val cell = historyObject.optInt("cell", -1)
                            val pci = historyObject.optInt("pci", -1)
                            val band = historyObject.optInt("band", -1)
                            val earfcn = historyObject.optInt("earfcn", -1)
                            if (
                                connectedAt >= 0L && cell >= 0 &&
                                pci in VALID_PCI_RANGE && band > 0 && earfcn >= 0
                            ) {
                                add(StoredStationConnection(
                                    connectedAt, cell, pci,
                                    StoredBand(band, earfcn).normalized()
                                ))
                            }
                        }
                    }
                    // A station left with no valid cell is not kept.
                    if (cells.isNotEmpty()) {
                        add(
                            StoredStation(
                                rat = rat,
                                plmn = plmn,
                                tac = tac,
                                enb = enb,
                                connections = connections,
                                firstSeen = firstSeen,
                                lastSeen = lastSeen,
                                cells = cells,
                                hasEndcConnection = hasEndc,
                                positionEstimates = normalizePositionEstimates(locationEstimates),
                                connectionHistory = normalizeConnectionHistory(connectionHistory)
                            )
                        )
                    }
                }
            }.sortedByDescending { it.lastSeen }.let { propagateEndcMarkers(it) }
            val manualArray = root.optJSONArray("manual_nr_selections")
            // When the array is absent this is null, and orEmpty() below turns it into an empty
            // list.
            val manualSelections = manualArray?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val carrier = Carrier.entries.firstOrNull {
                            it.name == item.optString("carrier")
                        } ?: continue
                        val enb = item.optLong("enb", -1L)
                        val pci = item.optInt("pci", -1)
                        val earfcn = item.optInt("earfcn", -1)
                        val profileId = item.optString("profile")
                        // UNKNOWN carriers and profiles that manualPrimaryProfile cannot resolve
                        // are skipped.
                        if (
                            carrier == Carrier.UNKNOWN ||
                            enb !in VALID_ENB_RANGE ||
                            pci !in VALID_PCI_RANGE ||
                            earfcn < 0 ||
                            TaiwanNrBands.manualPrimaryProfile(carrier, profileId) == null
                        ) continue
                        add(
                            StoredManualNrSelection(
                                carrier, enb, pci, earfcn, profileId
                            )
                        )
                    }
                }
            }
            // Manual selections that share an anchor id keep the first one in stored order.
            PersistedDatabase(
                stations,
                manualSelections.orEmpty().distinctBy { it.anchorId() }.sortedBy { it.anchorId() }
            )
        }.getOrDefault(PersistedDatabase())
    }

    // Marks every LTE station that shares PLMN and eNodeB with an LTE station already known
    // to have had an EN-DC connection.
    private fun propagateEndcMarkers(stations: List<StoredStation>): List<StoredStation> {
        // Anchors come only from LTE stations; stations of other RATs never receive or give the
        // marker.
        val anchors = stations.asSequence()
            .filter { it.rat == RadioAccessTechnology.LTE && it.hasEndcConnection }
            .map { EndcAnchorKey(it.plmn, it.enb) }
            .toSet()
        // With no anchors, the input list is returned as is.
        if (anchors.isEmpty()) return stations
        return stations.map { station ->
            if (
                station.rat == RadioAccessTechnology.LTE &&
                !station.hasEndcConnection &&
                EndcAnchorKey(station.plmn, station.enb) in anchors
            ) station.copy(hasEndcConnection = true) else station
        }
    }
}

/**
 * SharedPreferences key under which the JSON store is kept.
 */
private const val STORE_V1 = "stations_v1"
/**
 * Used when nothing is stored yet; it parses to zero stations.
 */
private const val EMPTY_STORE = """{"stations":[]}"""
