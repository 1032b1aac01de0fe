package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The Context is used only to open two private preference files; nothing is read from them until
 * initialize or the first synchronized method runs.
 */
class StationDatabaseRepository(context: Context) {
    /**
     * Holds the whole database as a single JSON string under STORE_V1; writeStations replaces it
     * in full on every change.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Read only during initialize, where valid entries are moved into manualNrSelections and the
     * file is then cleared.
     */
    private val legacyManualNrPreferences: SharedPreferences = context.getSharedPreferences(
        LEGACY_MANUAL_NR_PREFERENCES,
        Context.MODE_PRIVATE
    )
    /**
     * Backing state for stations; each change replaces the list as a whole, and recordAll,
     * importCsv and recordStationPositionEstimates also re-sort it newest last connection first.
     */
    private val _stations = MutableStateFlow<List<StoredStation>>(emptyList())
    /**
     * Kept unique per anchorId and sorted by it; writeStations serializes this field as it stands,
     * so it must be updated before writeStations is called.
     */
    private var manualNrSelections: List<StoredManualNrSelection> = emptyList()
    /**
     * Maps a subscription id (null included) to the RAT, PLMN and station id of the last primary
     * site seen; a connection is counted only when a new primary site differs from the entry
     * stored here.
     */
    private val lastPrimaryConnectionSites = mutableMapOf<Int?, ConnectionSiteKey>()
    /**
     * In-memory only: for a stored LTE cell, the differing PCI seen in consecutive snapshots and
     * how many times in a row; a stored PCI is replaced only after REQUIRED_CONFLICT_SIGHTINGS
     * such sightings.
     */
    private val pendingPciConflicts = mutableMapOf<PendingCellKey, PendingPci>()
    /**
     * In-memory only: per subscription, the last serving pair seen and how many consecutive
     * snapshots repeated it; confirmServingPair reads and updates it.
     */
    private val servingPairConfirmations = mutableMapOf<Int?, DatabaseServingPairConfirmation>()
    /**
     * Set after each write; recordAll stores the observation time here rather than the wall clock.
     */
    private var lastPersistedAtMillis = 0L

    /**
     * Set only at the end of initialize, after loading and migration, so a later call returns at
     * once and the stored JSON is read at most once per instance.
     */
    @Volatile
    private var initialized = false

    /**
     * Loading must come before migration: migrateLegacyManualNrSelections writes the store from
     * _stations.value, so if it ran first it would overwrite the stored stations with an empty
     * list.
     */
    @Synchronized
    fun initialize() {
        if (initialized) return
        val persistedDatabase = readDatabase()
        _stations.value = persistedDatabase.stations
        manualNrSelections = persistedDatabase.manualNrSelections
        migrateLegacyManualNrSelections()
        initialized = true
    }

    /**
     * Called first by every public method, so callers never have to call initialize themselves;
     * the public methods and initialize share the instance lock, and that lock is reentrant.
     */
    private fun ensureInitialized() {
        if (!initialized) {
            initialize()
        }
    }

    /**
     * Read-only view for collectors; they see each new list after a change, while unchanged lists
     * are never published because every writer returns early when nothing differs.
     */
    val stations: StateFlow<List<StoredStation>> = _stations.asStateFlow()

    /**
     * Removes the one station that matches all four key parts, then drops the state that depended
     * on it; when no station matches, nothing is changed or written.
     */
    @Synchronized
    fun deleteStation(rat: RadioAccessTechnology, plmn: String, tac: Int, enb: Long) {
        ensureInitialized()
        val stationKey = StationKey(rat, plmn, tac, enb)
        val updatedStations = _stations.value.filterNot {
            it.rat == rat && it.plmn == plmn && it.tac == tac && it.enb == enb
        }
        // An unchanged size means no station matched, so the method stops before touching
        // selections or the transient maps.
        if (updatedStations.size == _stations.value.size) return

        _stations.value = updatedStations
        // A selection stays only while some remaining station has its eNB and a PLMN that
        // Carrier.fromNetwork maps to its carrier; the station's RAT and TAC are not compared.
        manualNrSelections = manualNrSelections.filter { selection ->
            updatedStations.any { station ->
                station.enb == selection.enb &&
                    Carrier.fromNetwork(station.plmn, operator = null) == selection.carrier
            }
        }
        // Pending PCI changes for cells of the deleted station would otherwise resume counting if
        // the station were seen again.
        pendingPciConflicts.keys.removeAll { it.stationKey == stationKey }
        // Forgetting the site means the next sighting of it counts as a new connection;
        // ConnectionSiteKey leaves out the TAC, so the entry is dropped even if another station
        // with the same RAT, PLMN and id remains.
        lastPrimaryConnectionSites.entries.removeAll {
            it.value == ConnectionSiteKey(stationKey.rat, stationKey.plmn, stationKey.enb)
        }
        writeStations(updatedStations)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

    /**
     * Empties the estimate list of the matching station only; when no station matches or its list
     * is already empty, the mapped list equals the current one and nothing is written.
     */
    @Synchronized
    fun clearStationPositionEstimates(
        rat: RadioAccessTechnology,
        plmn: String,
        tac: Int,
        enb: Long
    ) {
        ensureInitialized()
        val current = _stations.value
        val updated = current.map { station ->
            if (station.rat == rat && station.plmn == plmn && station.tac == tac && station.enb == enb) {
                station.copy(positionEstimates = emptyList())
            } else {
                station
            }
        }
        if (updated == current) return
        _stations.value = updated
        writeStations(updated)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

    /**
     * Clears estimates on stations whose last connection is strictly before the cutoff, or on
     * every station when the cutoff is null; e.g. with cutoff 1000, a station last connected at
     * 900 loses its estimates and one at 1000 keeps them.
     */
    @Synchronized
    fun clearPositionEstimatesNotReconnectedSince(cutoffMillis: Long?): Int {
        ensureInitialized()
        val current = _stations.value
        val updated = current.map { station ->
            if (station.positionEstimates.isNotEmpty() &&
                (cutoffMillis == null || station.lastConnectedAtMillis < cutoffMillis)
            ) {
                station.copy(positionEstimates = emptyList())
            } else {
                station
            }
        }
        // Counts the stations the map above changes, using the same predicate; the two must stay
        // identical, or the return value would not match what was cleared.
        val clearedCount = current.count {
            it.positionEstimates.isNotEmpty() &&
                (cutoffMillis == null || it.lastConnectedAtMillis < cutoffMillis)
        }
        if (clearedCount == 0) return 0
        _stations.value = updated
        writeStations(updated)
        lastPersistedAtMillis = System.currentTimeMillis()
        return clearedCount
    }

    /**
     * Keeps only stations last connected at or after the cutoff and removes every station when the
     * cutoff is null; e.g. cutoff 5000 keeps last 5000 and drops last 4999.
     */
    @Synchronized
    fun clearNotReconnectedSince(cutoffMillis: Long?): Int {
        ensureInitialized()
        val current = _stations.value
        val updated = cutoffMillis
            ?.let { cutoff -> current.filter { it.lastConnectedAtMillis >= cutoff } }
            .orEmpty()
        val removedCount = current.size - updated.size
        // Same pruning rule as in deleteStation: a selection needs a surviving station with its
        // eNB and a PLMN of its carrier.
        val updatedManualNrSelections = manualNrSelections.filter { selection ->
            updated.any { station ->
                station.enb == selection.enb &&
                    Carrier.fromNetwork(station.plmn, operator = null) == selection.carrier
            }
        }
        // Writes when either stations or selections changed; the return is the number of removed
        // stations, so it can be 0 even though pruned selections were written.
        if (removedCount == 0 && updatedManualNrSelections == manualNrSelections) return 0

        _stations.value = updated
        manualNrSelections = updatedManualNrSelections
        // Both maps are cleared in full rather than per station, so the next primary sighting on
        // every subscription counts as a new connection and PCI conflict counts restart.
        pendingPciConflicts.clear()
        lastPrimaryConnectionSites.clear()
        writeStations(updated)
        lastPersistedAtMillis = System.currentTimeMillis()
        return removedCount
    }

    /**
     * Writes the CURRENT layout: a header, one row per stored cell, then up to three marker rows
     * whose payload sits in a dedicated column; importCsv reads the same layout back.
     */
    @Synchronized
    fun exportCsv(): String {
        ensureInitialized()
        val output = StringBuilder()
        output.appendCsvRow(CSV_HEADER)
        // Station rows leave the selection, estimate and history columns blank, and a station with
        // no cells produces no row, so its estimates and history cannot be attached again on
        // import.
        _stations.value.forEach { station ->
            station.cells.forEach { cell ->
                output.appendCsvRow(
                    listOf(
                        station.plmn,
                        station.tac.toString(),
                        station.enb.toString(),
                        station.connectionCount.toString(),
                        station.firstConnectedAtMillis.toString(),
                        station.lastConnectedAtMillis.toString(),
                        cell.cell.toString(),
                        cell.pci.toString(),
                        cell.bands.joinToString(";") { it.storageDisplay() },
                        station.hasEndcConnection.toString(),
                        "",
                        station.rat.name,
                        "",
                        ""
                    )
                )
            }
        }
        // Every other column is blank so the row has CSV_HEADER.size fields, because importCsv
        // rejects any row whose width differs from the header's.
        if (manualNrSelections.isNotEmpty()) {
            val metadataRow = MutableList(CSV_HEADER.size) { "" }.also {
                it[0] = MANUAL_NR_METADATA_ROW
                it[MANUAL_NR_SELECTIONS_COLUMN] = manualNrSelections.toCsvValue()
            }
            output.appendCsvRow(metadataRow)
        }
        // All estimates of all stations go into one row; each entry repeats PLMN, TAC and eNB but
        // not the RAT.
        _stations.value
            .flatMap { station ->
                station.positionEstimates.map { estimate ->
                    StationPositionCsvEntry(station, estimate)
                }
            }
            .takeIf { it.isNotEmpty() }
            ?.let {
                val metadataRow = MutableList(CSV_HEADER.size) { "" }.also { row ->
                    row[0] = STATION_POSITION_METADATA_ROW
                    row[STATION_POSITION_ESTIMATES_COLUMN] = it.toPositionEstimatesCsvValue()
                }
                output.appendCsvRow(metadataRow)
            }
        // One row holds the history of every station, each entry carrying the full station key so
        // import can file it back.
        _stations.value
            .flatMap { station ->
                val stationKey = StationKey(station.rat, station.plmn, station.tac, station.enb)
                station.connectionHistory.map { entry ->
                    StationConnectionCsvEntry(stationKey, entry)
                }
            }
            .takeIf { it.isNotEmpty() }
            ?.let { entries ->
                val metadataRow = MutableList(CSV_HEADER.size) { "" }.also { row ->
                    row[0] = STATION_CONNECTION_HISTORY_METADATA_ROW
                    row[STATION_CONNECTION_HISTORY_COLUMN] = entries.toConnectionHistoryCsvValue()
                }
                output.appendCsvRow(metadataRow)
            }
        return output.toString()
    }

    /**
     * Returns the profile of the first stored selection whose matches accepts the key; null when
     * none matches or when TaiwanNrBands cannot resolve the stored token for the key's carrier.
     */
    @Synchronized
    fun loadManualNrSelection(key: ManualNrSelectionKey): TaiwanNrProfile? {
        ensureInitialized()
        return manualNrSelections
            .firstOrNull { it.matches(key) }
            ?.profileToken
            ?.let { TaiwanNrBands.manualPrimaryProfile(key.carrier, it) }
    }

    /**
     * Replaces any selection matching the key with one built from the profile, or only removes it
     * when the profile is null; e.g. saving null for an unknown key changes nothing and skips the
     * write.
     */
    @Synchronized
    fun saveManualNrSelection(key: ManualNrSelectionKey, profile: TaiwanNrProfile?) {
        ensureInitialized()
        val updated = manualNrSelections
            .filterNot { it.matches(key) }
            .let { remaining ->
                if (profile != null) {
                    remaining + StoredManualNrSelection(
                        carrier = key.carrier,
                        enb = key.enb,
                        pci = key.pci,
                        earfcn = key.earfcn,
                        profileToken = TaiwanNrBands.manualProfileToken(profile)
                    )
                } else {
                    remaining
                }
            }
            .let { selections ->
                selections.distinctBy { it.anchorId() }
            }
            .sortedBy { it.anchorId() }
        // The sorted list is compared with the current one, so re-saving the same profile causes
        // no write.
        if (updated == manualNrSelections) return
        manualNrSelections = updated
        // Selections live in the same JSON as the stations, so the whole store is rewritten with
        // the unchanged station list.
        writeStations(_stations.value)
        lastPersistedAtMillis = System.currentTimeMillis()
    }


    /** Attaches the located LTE estimates to their already known stations, merging them
     *  with the estimates stored so far, and persists the result when anything changed. */
    @Synchronized
    internal fun recordStationPositionEstimates(estimates: List<StationPositionEstimate>) {
        ensureInitialized()
        // With no estimates nothing can change, so the method returns before rebuilding the map.
        if (estimates.isEmpty()) return
        val currentStations = _stations.value
        val byKey = currentStations.associateBy {
            StationKey(it.rat, it.plmn, it.tac, it.enb)
        }.toMutableMap()
        // Estimates missing latitude, longitude, uncertainty or the latest observation's PLMN are
        // skipped; the rest are keyed as LTE by the latest observation's PLMN, TAC and eNB and
        // grouped so several can land on one station.
        val estimatesByKey = estimates.mapNotNull { estimate ->
            val latitude = estimate.latitude ?: return@mapNotNull null
            val longitude = estimate.longitude ?: return@mapNotNull null
            val uncertainty = estimate.uncertaintyMeters ?: return@mapNotNull null
            val latest = estimate.latestObservation
            val plmn = latest.plmn ?: return@mapNotNull null
            StationKey(
                RadioAccessTechnology.LTE,
                plmn,
                latest.tac,
                latest.enb
            ) to StoredStationPositionEstimate(
                locationId = estimate.key.locationId,
                latitude = latitude,
                longitude = longitude,
                uncertaintyMeters = uncertainty,
                confidenceWeight = estimate.confidenceWeight.coerceIn(0f, 1f),
                sectorCenterDegrees = estimate.highlightedSectorCenterDegrees,
                sectorCount = estimate.sectorCount,
                pci = estimate.highlightedPci,
                observedAtMillis = latest.capturedAtMillis,
                observationCount = estimate.observations.size,
                sectors = estimate.sectors.map {
                    StoredStationSector(
                        pci = it.pci,
                        centerDegrees = it.centerDegrees
                    )
                },
                solverRevision = StationPositionEstimator.CURRENT_SOLVER_REVISION
            )
        }.groupBy({ it.first }, { it.second })
        estimatesByKey.forEach { (key, newEstimates) ->
            val existing = byKey[key] ?: return@forEach
            byKey[key] = existing.copy(
                positionEstimates = mergePositionEstimates(
                    current = existing.positionEstimates,
                    incoming = newEstimates
                )
            )
        }
        // The same sort and EN-DC pass as recordAll is applied, so the equality check compares
        // like with like and an unchanged result skips the write.
        val stations = byKey.values
            .sortedByDescending { it.lastConnectedAtMillis }
            .let(::propagateEndcMarkers)
        if (stations == _stations.value) return
        _stations.value = stations
        writeStations(stations)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

    @Synchronized
    fun invalidatePositionEstimatesRejectedByTaHistory(
        plmn: String?,
        enb: Long,
        observations: List<StationEstimationObservation>
    ) {
        ensureInitialized()
        // Only the arguments are checked; no stored estimate is changed here.
        if (plmn.isNullOrBlank() || enb <= 0L || observations.isEmpty()) return
    }

    /**
     * Parses the rows, picks the format by exact match of the first row with one of six headers,
     * and returns 0 with nothing changed for an unknown header or any invalid row, because state
     * is only modified after every row has passed.
     */
    @Synchronized
    fun importCsv(content: String): Int {
        ensureInitialized()
        val rows = parseCsvRows(content)
        val format = when (rows.firstOrNull()) {
            CSV_HEADER -> CsvFormat.CURRENT
            PREVIOUS_CSV_HEADER -> CsvFormat.PREVIOUS
            LEGACY_CSV_HEADER -> CsvFormat.LEGACY
            OLDER_LEGACY_CSV_HEADER -> CsvFormat.OLDER_LEGACY
            OLDEST_LEGACY_CSV_HEADER -> CsvFormat.OLDEST_LEGACY
            ANCIENT_LEGACY_CSV_HEADER -> CsvFormat.ANCIENT_LEGACY
            else -> return 0
        }
        // A header with no data rows imports nothing.
        if (rows.size < 2) return 0

        val imported = mutableMapOf<StationKey, StoredStation>()
        val importedSelections = mutableMapOf<String, StoredManualNrSelection>()
        val importedEstimates =
            mutableMapOf<StationKey, MutableList<StoredStationPositionEstimate>>()
        val importedHistory =
            mutableMapOf<StationKey, MutableList<StoredStationConnection>>()

        // The return 0 inside this forEach leaves importCsv itself, so one bad row aborts the
        // whole import and nothing parsed so far is applied.
        rows.drop(1).forEach { row ->
            if (row.size != format.columnCount) return 0
            // Column 10 exists from OLDER_LEGACY on; getOrNull yields an empty string for the two
            // oldest layouts, which lack it.
            val selectionsJson = row.getOrNull(MANUAL_NR_SELECTIONS_COLUMN).orEmpty()
            // A selections marker row is accepted only in the four formats that have column 10.
            if (row.firstOrNull() == "__manual_nr_selections__") {
                if (format !in setOf(
                        CsvFormat.CURRENT,
                        CsvFormat.PREVIOUS,
                        CsvFormat.LEGACY,
                        CsvFormat.OLDER_LEGACY
                    )
                ) return 0
                // A single malformed selection makes the parser return null, which aborts the
                // import.
                val selections = parseManualNrSelections(selectionsJson) ?: return 0
                selections.forEach { importedSelections[it.anchorId()] = it }
                return@forEach
            }
            // The estimates column (index 12) exists only in the CURRENT and PREVIOUS layouts.
            if (row.firstOrNull() == "__station_position_estimates__") {
                if (format !in setOf(CsvFormat.CURRENT, CsvFormat.PREVIOUS)) return 0
                val estimates = parseStationPositionEstimates(row[STATION_POSITION_ESTIMATES_COLUMN]) ?: return 0
                estimates.forEach { entry ->
                    importedEstimates.getOrPut(entry.key) { mutableListOf() } += entry.estimate
                }
                return@forEach
            }
            // The history column (index 13) exists only in the CURRENT layout.
            if (row.firstOrNull() == "__station_connection_history__") {
                if (format != CsvFormat.CURRENT) return 0
                val connections = parseConnectionHistory(row[STATION_CONNECTION_HISTORY_COLUMN]) ?: return 0
                connections.forEach { entry ->
                    importedHistory.getOrPut(entry.key) { mutableListOf() } += entry.connection
                }
                return@forEach
            }
            // Selections found on ordinary station rows are read the same way as marker rows, and
            // entries with the same anchorId overwrite earlier ones.
            if (format in setOf(
                    CsvFormat.CURRENT,
                    CsvFormat.PREVIOUS,
                    CsvFormat.LEGACY,
                    CsvFormat.OLDER_LEGACY
                ) && selectionsJson.isNotBlank()
            ) {
                val selections = parseManualNrSelections(selectionsJson) ?: return 0
                selections.forEach { importedSelections[it.anchorId()] = it }
            }
            val plmn = row[0].trim()
            // The RAT column (index 11) exists from LEGACY on, and an unknown name aborts the
            // import; older layouts carried only LTE stations.
            val rat = if (format in setOf(CsvFormat.CURRENT, CsvFormat.PREVIOUS, CsvFormat.LEGACY)) {
                RadioAccessTechnology.entries.firstOrNull { it.name == row[11].trim() } ?: return 0
            } else {
                RadioAccessTechnology.LTE
            }
            val tac = row[1].trim().toIntOrNull()
            val enb = row[2].trim().toLongOrNull()
            val connectionCount = row[3].trim().toIntOrNull()
            val firstConnectedAtMillis = row[4].trim().toLongOrNull()
            val lastConnectedAtMillis = row[5].trim().toLongOrNull()
            val cellId = row[6].trim().toIntOrNull()
            val pci = row[7].trim().toIntOrNull()
            val bands = parseCsvBands(row[8])
            // A missing column counts as false, and any value other than true or false, trimmed
            // and lower-cased, aborts the import.
            val hasEndcConnection = when (row.getOrNull(HAS_ENDC_COLUMN)?.trim()?.lowercase()) {
                null, "false" -> false
                "true" -> true
                else -> return 0
            }
            // The area code, station id and PCI ranges depend on the RAT; the last connection time
            // must not be earlier than the first, and at least one band must parse.
            if (plmn.isBlank() ||
                tac == null ||
                !validAreaCode(rat, tac) ||
                enb == null ||
                !validStationId(rat, enb) ||
                connectionCount == null ||
                connectionCount < 0 ||
                firstConnectedAtMillis == null ||
                firstConnectedAtMillis < 0 ||
                lastConnectedAtMillis == null ||
                lastConnectedAtMillis < firstConnectedAtMillis ||
                cellId == null ||
                cellId < 0 ||
                pci == null ||
                !validPhysicalCellId(rat, pci) ||
                bands.isEmpty()
            ) {
                return 0
            }

            val key = StationKey(rat, plmn, tac, enb)
            // Rows for the same station within one file are combined: a cell repeated with a
            // different PCI aborts, bands are united, the count takes the larger value, first
            // takes the earlier and last the later time; e.g. counts 4 and 6 give 6.
            val existing = imported[key]
            val cellsById = existing?.cells.orEmpty().associateBy { it.cell }.toMutableMap()
            val cell = cellsById[cellId]
            if (cell != null && cell.pci != pci) return 0
            cellsById[cellId] = StoredCell(
                cell = cellId,
                pci = pci,
                bands = ((cell?.bands.orEmpty()) + bands).distinct().sorted()
            )
            imported[key] = StoredStation(
                rat = rat,
                plmn = plmn,
                tac = tac,
                enb = enb,
                connectionCount = maxOf(existing?.connectionCount ?: 0, connectionCount),
                firstConnectedAtMillis = minOf(
                    existing?.firstConnectedAtMillis ?: firstConnectedAtMillis,
                    firstConnectedAtMillis
                ),
                lastConnectedAtMillis = maxOf(
                    existing?.lastConnectedAtMillis ?: lastConnectedAtMillis,
                    lastConnectedAtMillis
                ),
                cells = cellsById.values.sortedBy { it.cell },
                hasEndcConnection = existing?.hasEndcConnection == true || hasEndcConnection
            )
        }

        // A file whose rows were all valid but produced nothing imports nothing and writes
        // nothing.
        if (imported.isEmpty() && importedSelections.isEmpty() &&
            importedEstimates.isEmpty() && importedHistory.isEmpty()
        ) return 0

        // Estimates and history attach only to stations that also appear as data rows in the same
        // file; entries for other keys are dropped here.
        imported.replaceAll { key, station ->
            station.copy(
                positionEstimates = normalizePositionEstimates(
                    importedEstimates[key].orEmpty()
                ),
                connectionHistory = normalizeConnectionHistory(
                    importedHistory[key].orEmpty()
                )
            )
        }

        val currentStations = _stations.value
        val byKey = currentStations.associateBy {
            StationKey(it.rat, it.plmn, it.tac, it.enb)
        }.toMutableMap()
        // An imported station with no stored counterpart is added as it is; otherwise the two are
        // merged field by field.
        imported.forEach { (key, newStation) ->
            val existing = byKey[key]
            if (existing == null) {
                byKey[key] = newStation
                return@forEach
            }
            val cellsById = existing.cells.associateBy { it.cell }.toMutableMap()
            newStation.cells.forEach { cell ->
                val existingCell = cellsById[cell.cell]
                // A cell id stored with another PCI aborts the whole import, even after earlier
                // stations in this loop were merged into byKey, since byKey is discarded.
                if (existingCell != null && existingCell.pci != cell.pci) return 0
                cellsById[cell.cell] = StoredCell(
                    cell = cell.cell,
                    pci = cell.pci,
                    bands = ((existingCell?.bands.orEmpty()) + cell.bands).distinct().sorted()
                )
            }
            // Connection counts are added in Long and capped at Int.MAX_VALUE; e.g. 5 stored plus
            // 3 imported gives 8, importing the same file twice doubles the counts, and
            // Int.MAX_VALUE plus 1 stays Int.MAX_VALUE.
            byKey[key] = existing.copy(
                connectionCount = (
                    existing.connectionCount.toLong() + newStation.connectionCount
                    ).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                firstConnectedAtMillis = minOf(
                    existing.firstConnectedAtMillis,
                    newStation.firstConnectedAtMillis
                ),
                lastConnectedAtMillis = maxOf(
                    existing.lastConnectedAtMillis,
                    newStation.lastConnectedAtMillis
                ),
                cells = cellsById.values.sortedBy { it.cell },
                hasEndcConnection = existing.hasEndcConnection ||
                    newStation.hasEndcConnection,
                positionEstimates = mergePositionEstimates(
                    current = existing.positionEstimates,
                    incoming = newStation.positionEstimates
                ),
                connectionHistory = mergeConnectionHistory(
                    first = existing.connectionHistory,
                    second = newStation.connectionHistory
                )
            )
        }

        val stations = byKey.values
            .sortedByDescending { it.lastConnectedAtMillis }
            .let(::propagateEndcMarkers)
        // Imported selections replace stored ones with the same anchorId; the rest are kept.
        val selectionsByAnchor = manualNrSelections
            .associateBy { it.anchorId() }
            .toMutableMap()
            .apply { putAll(importedSelections) }
        val selections = selectionsByAnchor.values.sortedBy { it.anchorId() }

        _stations.value = stations
        manualNrSelections = selections
        // Pending PCI changes are dropped because the imported cells may carry other PCIs;
        // lastPrimaryConnectionSites is left as it was.
        pendingPciConflicts.clear()
        writeStations(stations)
        lastPersistedAtMillis = System.currentTimeMillis()
        // Returns the largest of the four counts, not their sum; e.g. 3 stations and 2 selections
        // return 3.
        return maxOf(
            imported.size,
            importedSelections.size,
            importedEstimates.size,
            importedHistory.size
        )
    }

    /**
     * Wraps one snapshot for recordAll; with the default null subscription id it shares
     * confirmation and last-site state with every other caller that passes null.
     */
    @Synchronized
    internal fun record(
        snapshot: NetworkSnapshot,
        subscriptionId: Int? = null,
        observedAtMillis: Long = System.currentTimeMillis()
    ) {
        recordAll(
            listOf(
                DatabaseSnapshot(
                    snapshot = snapshot,
                    subscriptionId = subscriptionId
                )
            ),
            observedAtMillis
        )
    }

    /**
     * Confirms, merges and publishes a batch of snapshots in one write; all of them get the same
     * observation time.
     */
    @Synchronized
    internal fun recordAll(
        snapshots: List<DatabaseSnapshot>,
        observedAtMillis: Long = System.currentTimeMillis()
    ) {
        ensureInitialized()
        if (snapshots.isEmpty()) return
        // confirmServingPair updates per-subscription state for each snapshot it sees, so the
        // order of snapshots in the batch matters, and two equal snapshots in one batch can
        // confirm each other.
        val stableSnapshots = snapshots.filter(::confirmServingPair)
        if (stableSnapshots.isEmpty()) return
        // Round down to the start of the minute.
        val observedMinuteMillis = observedAtMillis / MINUTE_MILLIS * MINUTE_MILLIS
        val existing = _stations.value
        val mutableStations = existing
            .associateBy { StationKey(it.rat, it.plmn, it.tac, it.enb) }
            .toMutableMap()
        // All confirmed snapshots merge into one mutable map, so stations seen in several
        // snapshots accumulate before the single write.
        stableSnapshots.forEach { databaseSnapshot ->
            mergeSnapshot(databaseSnapshot, observedMinuteMillis, mutableStations)
        }
        val updated = mutableStations.values
            .sortedByDescending { it.lastConnectedAtMillis }
            .let(::propagateEndcMarkers)
        // An unchanged list skips the write and leaves lastPersistedAtMillis as it was.
        if (updated == existing) return
        _stations.value = updated
        writeStations(updated)
        lastPersistedAtMillis = observedAtMillis
    }

    /**
     * Returns true only once the same serving identity has been seen in
     * REQUIRED_SERVING_PAIR_CONFIRMATIONS consecutive snapshots of a subscription; WCDMA skips the
     * check, and NR SA and all other RATs build the identity differently.
     */
    private fun confirmServingPair(databaseSnapshot: DatabaseSnapshot): Boolean {
        val snapshot = databaseSnapshot.snapshot
        // WCDMA snapshots pass without any confirmation and leave the stored count alone.
        if (snapshot.rat == RadioAccessTechnology.WCDMA) return true
        if (snapshot.rat == RadioAccessTechnology.NR_SA) {
            // A snapshot from a nearby scan is not a serving connection, so the count restarts.
            if (snapshot.isNearbyScanOnly) {
                servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
                return false
            }
            // The snapshot's primary NR cell must be in service, registered, or have connection
            // status 1; otherwise the count restarts.
            val primarySa = snapshot.nrSaPrimaryCell()
            // Connection status 1 marks the primary serving cell.
            val isSelectedPrimary = snapshot.isInService ||
                primarySa?.isRegistered == true ||
                primarySa?.connectionStatus == 1
            if (!isSelectedPrimary) {
                servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
                return false
            }
            // These checks match the ones mergeNrSaSnapshot applies to the primary, so a snapshot
            // that fails them resets the count instead of being confirmed and then ignored.
            val identity = NrSaIdentity.from(primarySa, snapshot.carrier)
            if (
                identity == null ||
                !identity.isBandConsistent ||
                identity.station.cell < 1 ||
                !validAreaCode(RadioAccessTechnology.NR_SA, identity.station.tac)
            ) {
                servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
                return false
            }
            // When the serving PLMN does not belong to the carrier this returns false but keeps
            // the stored count, so an earlier run can still continue on the next snapshot.
            val serving = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return false
            val pair = DatabaseServingPair(
                rat = RadioAccessTechnology.NR_SA,
                plmn = serving,
                tac = identity.station.tac,
                enb = identity.station.enb,
                pci = identity.station.pci!!
            )
            val current = servingPairConfirmations[databaseSnapshot.subscriptionId]
            // E.g. pair A gives count 1 (false), A again gives 2 (true), then B resets to 1
            // (false), and the next B gives 2 again.
            val nextConfirmation = if (current?.pair == pair) {
                current.copy(consecutiveSamples = current.consecutiveSamples + 1)
            } else {
                DatabaseServingPairConfirmation(pair = pair, consecutiveSamples = 1)
            }
            servingPairConfirmations[databaseSnapshot.subscriptionId] = nextConfirmation
            // Two consecutive identical samples confirm the serving pair.
            return nextConfirmation.consecutiveSamples >= REQUIRED_SERVING_PAIR_CONFIRMATIONS
        }
        // From here on the path handles LTE and any other RAT: a temporarily invalid eNB identity
        // restarts the count.
        if (snapshot.isEnbIdentityTemporarilyInvalid) {
            servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
            return false
        }
        val serving = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return false
        // Only a reported, non-inferred primary cell can confirm a pair.
        val primary = snapshot.cells.firstOrNull {
            it.role == CellRole.PRIMARY && !it.isInferred
        } ?: return false
        val station = StationResolver.from(primary, snapshot.carrier) ?: return false
        // A primary PCI outside 0..503 rejects the snapshot without resetting the stored count.
        val pci = primary.raw.pci
            .takeIf { it in VALID_PCI_RANGE } ?: return false
        val pair = DatabaseServingPair(
            rat = RadioAccessTechnology.LTE,
            plmn = serving,
            tac = station.tac,
            enb = station.enb,
            pci = pci
        )
        val current = servingPairConfirmations[databaseSnapshot.subscriptionId]
        val nextConfirmation = if (current?.pair == pair) {
            current.copy(consecutiveSamples = current.consecutiveSamples + 1)
        } else {
            DatabaseServingPairConfirmation(pair = pair, consecutiveSamples = 1)
        }
        servingPairConfirmations[databaseSnapshot.subscriptionId] = nextConfirmation
        return nextConfirmation.consecutiveSamples >= REQUIRED_SERVING_PAIR_CONFIRMATIONS
    }

    /**
     * Routes WCDMA and NR SA snapshots to their own merge step and handles every other RAT as LTE,
     * changing mutableStations in place together with the transient site and PCI-conflict maps.
     */
    private fun mergeSnapshot(
        databaseSnapshot: DatabaseSnapshot,
        observedMinuteMillis: Long,
        mutableStations: MutableMap<StationKey, StoredStation>
    ) {
        val snapshot = databaseSnapshot.snapshot
        // Snapshots with a temporarily invalid eNB identity leave the database and the transient
        // maps untouched.
        if (snapshot.isEnbIdentityTemporarilyInvalid) return
        if (snapshot.rat == RadioAccessTechnology.WCDMA) {
            mergeWcdmaSnapshot(databaseSnapshot, observedMinuteMillis, mutableStations)
            return
        }
        if (snapshot.rat == RadioAccessTechnology.NR_SA) {
            mergeNrSaSnapshot(databaseSnapshot, observedMinuteMillis, mutableStations)
            return
        }
        val subscriptionId = databaseSnapshot.subscriptionId
        // A PLMN the carrier does not list stops the merge before any state changes.
        val plmn = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return
        val primary = snapshot.cells.firstOrNull {
            it.role == CellRole.PRIMARY && !it.isInferred
        }
        // Resolved once and reused for every serving cell below; it is null when the primary is
        // missing or fails the checks in resolveStationContext.
        val primaryStation = primary?.let { resolveStationContext(it, plmn, snapshot.carrier) }

        // Only non-inferred cells in RECORDABLE_ROLES with a PCI in 0..503 and an LTE band become
        // observations.
        val observations = snapshot.cells
            .mapNotNull { cell ->
                if (cell.role !in RECORDABLE_ROLES || cell.isInferred) {
                    return@mapNotNull null
                }
                val raw = cell.raw
                if (
                    raw.pci !in VALID_PCI_RANGE ||
                    cell.band?.lteBand == null
                ) {
                    return@mapNotNull null
                }
                // The band label is expected to start with "B"; a label that does not parse to a
                // number drops the cell.
                val band = cell.band?.lteBand
                    ?.removePrefix("B")
                    ?.toIntOrNull() ?: return@mapNotNull null
                // Primary and secondary cells are all filed under the primary's station and cell
                // id, so secondary carriers add their bands to that cell; neighbors resolve their
                // own station, and serving cells are dropped when the primary did not resolve.
                val stationContext = if (cell.role in SERVING_ROLES) {
                    primaryStation
                } else {
                    resolveStationContext(cell, plmn, snapshot.carrier)
                } ?: return@mapNotNull null
                Observation(
                    stationKey = stationContext.stationKey,
                    cell = stationContext.cell,
                    pci = raw.pci,
                    band = StoredBand(band, raw.earfcn).normalized(),
                    isPrimary = cell.role == CellRole.PRIMARY
                )
            }
        // Can be absent even though primaryStation resolved, e.g. when the primary's band is
        // missing; then no connection is counted in this snapshot.
        val primaryObservation = observations.firstOrNull { it.isPrimary }
        val primaryStationKey = primaryObservation?.stationKey
        val primaryConnectionSite = primaryStationKey?.let {
            ConnectionSiteKey(
                rat = it.rat,
                plmn = it.plmn,
                enb = it.enb
            )
        }
        // E.g. the last site on subscription 1 was eNB 100; a primary on eNB 200 counts as a jump,
        // while a primary on another cell of eNB 100 does not.
        val primaryConnectionJumped =
            primaryConnectionSite != null &&
                primaryConnectionSite != lastPrimaryConnectionSites[subscriptionId]
        // Stored before the empty check; a primary site only exists when observations exist, so
        // this never records a site without observations.
        primaryConnectionSite?.let {
            lastPrimaryConnectionSites[subscriptionId] = it
        }
        if (observations.isEmpty()) return

        val byStation: Map<StationKey, List<Observation>> =
            observations.groupBy { it.stationKey }
        byStation.forEach { (stationKey, stationObservations) ->
            val current = mutableStations[stationKey]
            val existingCells = (current?.cells ?: emptyList())
                .associateBy { it.cell }
                .toMutableMap()
            val byCell: Map<Int, List<Observation>> =
                stationObservations.groupBy { it.cell }
            // Within one cell, observations are grouped by PCI, and the case below is chosen from
            // the stored cell and how many PCIs were seen.
            byCell.forEach { (cell, cellObservations) ->
                val commonPci: Map<Int, List<Observation>> =
                    cellObservations.groupBy { it.pci }
                val existingCell = existingCells[cell]
                val pendingKey = PendingCellKey(stationKey, cell)
                // A new cell is stored only when all its observations agree on one PCI, and any
                // pending change for it is dropped.
                if (existingCell == null && commonPci.size == 1) {
                    commonPci.entries.single().let { (pci, observed) ->
                        existingCells[cell] = StoredCell(
                            cell = cell,
                            pci = pci,
                            bands = observed
                                .map { it.band }
                                .distinct()
                                .sorted()
                        )
                    }
                    pendingPciConflicts.remove(pendingKey)
                } else if (existingCell != null && existingCell.pci in commonPci.keys) {
                    existingCells[cell] = existingCell.copy(
                        bands = (existingCell.bands + commonPci.getValue(existingCell.pci).map { it.band })
                            .distinct()
                            .sorted()
                    )
                    pendingPciConflicts.remove(pendingKey)
                } else if (existingCell != null && commonPci.size == 1) {
                    val newPci = commonPci.entries.single().let { (pci, observed) ->
                        pci to observed
                    }
                    val previous = pendingPciConflicts[pendingKey]
                    val sightings = if (previous?.pci == newPci.first) {
                        previous.sightings + 1
                    } else {
                        1
                    }
                    // A changed PCI replaces the stored one after three consecutive sightings.
                    if (sightings >= REQUIRED_CONFLICT_SIGHTINGS) {
                        // The replacement drops the old PCI's bands and keeps only those seen with
                        // the new PCI.
                        existingCells[cell] = StoredCell(
                            cell = cell,
                            pci = newPci.first,
                            bands = newPci.second.map { it.band }.distinct().sorted()
                        )
                        pendingPciConflicts.remove(pendingKey)
                    } else {
                        pendingPciConflicts[pendingKey] = PendingPci(
                            pci = newPci.first,
                            sightings = sightings
                        )
                    }
                } else {
                    // Reached for a new cell seen with several PCIs, which is not stored, or a
                    // stored cell whose several observed PCIs all differ from its own, which is
                    // left unchanged.
                    pendingPciConflicts.remove(pendingKey)
                }
            }
            // Every station with observations is rewritten, neighbors included; a station first
            // seen as a neighbor is created with count 0 and first and last set to this minute.
            val isPrimaryStation = stationKey == primaryStationKey
            mutableStations[stationKey] = StoredStation(
                rat = RadioAccessTechnology.LTE,
                plmn = stationKey.plmn,
                tac = stationKey.tac,
                enb = stationKey.enb,
                connectionCount = (current?.connectionCount ?: 0) +
                    if (isPrimaryStation && primaryConnectionJumped) 1 else 0,
                firstConnectedAtMillis = current?.firstConnectedAtMillis
                    ?: observedMinuteMillis,
                lastConnectedAtMillis = current?.lastConnectedAtMillis?.let { previous ->
                    if (observedMinuteMillis - previous >= MINUTE_MILLIS) {
                        observedMinuteMillis
                    } else {
                        previous
                    }
                } ?: observedMinuteMillis,
                cells = existingCells.values.sortedBy { it.cell },
                hasEndcConnection = (current?.hasEndcConnection == true) ||
                    (isPrimaryStation && snapshot.isNrNsa),
                positionEstimates = current?.positionEstimates ?: emptyList(),
                connectionHistory = if (isPrimaryStation && primaryConnectionJumped && primaryObservation != null) {
                    mergeConnectionHistory(
                        first = current?.connectionHistory.orEmpty(),
                        second = listOf(
                            StoredStationConnection(
                                connectedAtMillis = observedMinuteMillis,
                                cell = primaryObservation.cell,
                                pci = primaryObservation.pci,
                                primaryBand = primaryObservation.band
                            )
                        )
                    )
                } else {
                    current?.connectionHistory.orEmpty()
                }
            )
        }
    }

    /**
     * Returns the LTE station key and cell id for a cell, or null when its ECI or TAC is out of
     * range, StationResolver cannot resolve it, or the resolved eNB is outside 1..999_999.
     */
    private fun resolveStationContext(
        cell: DisplayCell,
        plmn: String,
        carrier: Carrier
    ): StationContext? {
        val raw = cell.raw
        if (
            raw.eci !in VALID_ECI_RANGE ||
            raw.tac !in VALID_TAC_RANGE
        ) {
            return null
        }
        val station = StationResolver.from(cell, carrier) ?: return null
        if (station.enb !in VALID_ENB_RANGE) return null
        return StationContext(
            stationKey = StationKey(
                rat = RadioAccessTechnology.LTE,
                plmn = plmn,
                tac = raw.tac,
                enb = station.enb
            ),
            cell = station.cell
        )
    }

    /**
     * Merges an NR SA snapshot: the primary must resolve and show up among the observations,
     * connections are counted on a change of primary site, and each cell's PCI is taken from the
     * primary, the stored value or a single observation.
     */
    private fun mergeNrSaSnapshot(
        databaseSnapshot: DatabaseSnapshot,
        observedMinuteMillis: Long,
        mutableStations: MutableMap<StationKey, StoredStation>,
    )
    {
        val snapshot = databaseSnapshot.snapshot
        // Nearby-scan snapshots never change stations or the last-site map.
        if (snapshot.isNearbyScanOnly)
        {
            return
        }
        val plmn = snapshot.plmn ?: return
        if (!snapshot.carrier.plmns.contains(plmn))
        {
            return
        }

        // Without a valid primary cell the whole snapshot is ignored, neighbors included.
        val primaryCell = snapshot.nrSaPrimaryCell() ?: return
        val primaryIdentity = NrSaIdentity.from(primaryCell, snapshot.carrier) ?: return
        if (!primaryIdentity.isBandConsistent ||
            primaryIdentity.station.cell < 1 ||
            !validAreaCode(RadioAccessTechnology.NR_SA, primaryIdentity.station.tac)
        )
        {
            return
        }

        val primaryStationKey =
            StationKey(
                rat = RadioAccessTechnology.NR_SA,
                plmn = plmn,
                tac = primaryIdentity.station.tac,
                enb = primaryIdentity.station.enb,
            )
        val primarySite =
            ConnectionSiteKey(
                rat = RadioAccessTechnology.NR_SA,
                plmn = plmn,
                enb = primaryIdentity.station.enb,
            )
        // Compared before the site is stored, so the primary's station gets one connection when
        // its site differs from the last one on this subscription.
        val siteChanged = primarySite != lastPrimaryConnectionSites[databaseSnapshot.subscriptionId]
        // Every NR cell is checked on its own; a cell fails when its identity does not resolve,
        // its band is not consistent, its cell id is below 1, its TAC is out of range, or its
        // NR-ARFCN lies outside the bound checked here.
        val observations =
            snapshot.allNrCells.mapNotNull { nr ->
                val identity = NrSaIdentity.from(nr, snapshot.carrier) ?: return@mapNotNull null
                if (!identity.isBandConsistent ||
                    identity.station.cell < 1 ||
                    !validAreaCode(RadioAccessTechnology.NR_SA, identity.station.tac) ||
                    nr.nrarfcn !in 0 until 3278166
                )
                {
                    return@mapNotNull null
                }
                // The band from the carrier's measured profile comes first, then the first
                // positive reported band; a cell with neither is dropped.
                val bandNumber =
                    TaiwanNrBands.measuredProfile(snapshot.carrier, nr)?.bandNumber
                        ?: nr.reportedBands.firstOrNull { it > 0 }
                        ?: return@mapNotNull null
                Observation(
                    stationKey =
                        StationKey(
                            rat = RadioAccessTechnology.NR_SA,
                            plmn = plmn,
                            tac = identity.station.tac,
                            enb = identity.station.enb,
                        ),
                    cell = identity.station.cell,
                    pci = nr.pci,
                    band =
                        StoredBand(
                            bandNumber = bandNumber,
                            earfcn = nr.nrarfcn,
                        ),
                    isPrimary = nr == primaryCell,
                )
            }
        if (observations.isEmpty())
        {
            return
        }

        // The primary must also have passed the per-cell checks; otherwise nothing is merged and
        // the last site is not updated.
        if (observations.none { it.isPrimary && it.stationKey == primaryStationKey })
        {
            return
        }
        // Stored only after the checks above, so a snapshot that is dropped does not hide the next
        // site change.
        lastPrimaryConnectionSites[databaseSnapshot.subscriptionId] = primarySite
        val observationsByStation = observations.groupBy { it.stationKey }
        for ((stationKey, stationObservations) in observationsByStation)
        {
            val existing = mutableStations[stationKey]
            val mergedCells =
                existing?.cells.orEmpty().associateBy { it.cell }.toMutableMap()
            val observationsByCell = stationObservations.groupBy { it.cell }
            for ((cellId, cellObservations) in observationsByCell)
            {
                val byPci = cellObservations.groupBy { it.pci }
                val existingCell = mergedCells[cellId]
                // Prefer the serving cell's PCI, then the stored PCI, then a single observed one.
                val selectedPci =
                    cellObservations.firstOrNull { it.isPrimary }?.pci
                        ?: existingCell?.pci?.takeIf { it in byPci }
                        ?: byPci.keys.singleOrNull()
                // With no primary observation, no stored PCI among those seen and several observed
                // PCIs, the cell is left exactly as stored.
                if (selectedPci == null)
                {
                    continue
                }
                // Stored bands survive only when the stored PCI equals the selected one; e.g.
                // stored PCI 10 with bands n78 and a primary now on PCI 20 keeps only the bands
                // seen with 20.
                val existingBands = existingCell?.takeIf { it.pci == selectedPci }?.bands.orEmpty()
                val observedBands = byPci.getValue(selectedPci).map { observation -> observation.band }
                mergedCells[cellId] =
                    StoredCell(
                        cell = cellId,
                        pci = selectedPci,
                        bands = (existingBands + observedBands).distinct().sorted(),
                    )
            }

            mutableStations[stationKey] =
                StoredStation(
                    rat = RadioAccessTechnology.NR_SA,
                    plmn = stationKey.plmn,
                    tac = stationKey.tac,
                    enb = stationKey.enb,
                    connectionCount =
                        (existing?.connectionCount ?: 0) +
                            if (stationKey == primaryStationKey && siteChanged) 1 else 0,
                    firstConnectedAtMillis = existing?.firstConnectedAtMillis ?: observedMinuteMillis,
                    lastConnectedAtMillis =
                        existing?.let { previous ->
                            if (observedMinuteMillis - previous.lastConnectedAtMillis >= MINUTE_MILLIS)
                            {
                                observedMinuteMillis
                            }
                            else
                            {
                                previous.lastConnectedAtMillis
                            }
                        } ?: observedMinuteMillis,
                    cells = mergedCells.values.sortedWith(compareBy(StoredCell::cell)),
                )
        }
    }

    /**
     * Merges a WCDMA snapshot keyed by LAC as area code and RNC as station id, with CID as cell id
     * and PSC stored in the PCI field.
     */
    private fun mergeWcdmaSnapshot(
        databaseSnapshot: DatabaseSnapshot,
        observedMinuteMillis: Long,
        mutableStations: MutableMap<StationKey, StoredStation>,
    )
    {
        val snapshot = databaseSnapshot.snapshot
        val plmn = snapshot.plmn ?: return
        if (!snapshot.carrier.plmns.contains(plmn))
        {
            return
        }

        // The active cell is the primary; without one, or when WcdmaStationInfo cannot read it,
        // the snapshot is ignored.
        val activeCell = snapshot.wcdmaCells.firstOrNull { it.role == WcdmaCellRole.ACTIVE } ?: return
        val primary = WcdmaStationInfo.from(activeCell) ?: return
        val primaryStationKey =
            StationKey(
                rat = RadioAccessTechnology.WCDMA,
                plmn = plmn,
                tac = primary.lac,
                enb = primary.rnc.toLong(),
            )
        val primarySite =
            ConnectionSiteKey(
                rat = RadioAccessTechnology.WCDMA,
                plmn = plmn,
                enb = primary.rnc.toLong(),
            )
        // Unlike the NR SA merge, the site is stored right away, before any cell is checked.
        val siteChanged = primarySite != lastPrimaryConnectionSites[databaseSnapshot.subscriptionId]
        lastPrimaryConnectionSites[databaseSnapshot.subscriptionId] = primarySite

        // Cells lacking an identity, a band or a PSC are skipped.
        val observations =
            snapshot.wcdmaCells.mapNotNull { cell ->
                val identity = WcdmaStationInfo.from(cell)
                val band = cell.band
                val psc = identity?.psc
                if (identity == null || band == null || psc == null)
                {
                    return@mapNotNull null
                }
                WcdmaObservation(
                    stationKey =
                        StationKey(
                            rat = RadioAccessTechnology.WCDMA,
                            plmn = plmn,
                            tac = identity.lac,
                            enb = identity.rnc.toLong(),
                        ),
                    cid = identity.cid,
                    psc = psc,
                    band =
                        StoredBand(
                            bandNumber = band.band.removePrefix("B").toInt(),
                            earfcn = cell.raw.uarfcn,
                        ),
                    isPrimary = cell.role == WcdmaCellRole.ACTIVE,
                )
            }
        val observationsByStation = observations.groupBy { it.stationKey }
        for ((stationKey, stationObservations) in observationsByStation)
        {
            val existing = mutableStations[stationKey]
            val mergedCells =
                existing?.cells.orEmpty().associateBy { it.cell }.toMutableMap()
            for ((cid, cellObservations) in stationObservations.groupBy { it.cid })
            {
                val existingCell = mergedCells[cid]
                // The PSC comes from the first observation and replaces the stored one without the
                // consecutive-sighting rule of LTE, while bands seen under the old PSC are kept.
                val observedPsc = cellObservations.first().psc
                mergedCells[cid] =
                    StoredCell(
                        cell = cid,
                        pci = observedPsc,
                        bands =
                            (
                                existingCell?.bands.orEmpty() +
                                    cellObservations.map { observation -> observation.band }
                            ).distinct().sorted(),
                    )
            }

            mutableStations[stationKey] =
                StoredStation(
                    rat = RadioAccessTechnology.WCDMA,
                    plmn = stationKey.plmn,
                    tac = stationKey.tac,
                    enb = stationKey.enb,
                    connectionCount =
                        (existing?.connectionCount ?: 0) +
                            if (stationKey == primaryStationKey && siteChanged) 1 else 0,
                    firstConnectedAtMillis = existing?.firstConnectedAtMillis ?: observedMinuteMillis,
                    lastConnectedAtMillis =
                        existing?.let { previous ->
                            if (observedMinuteMillis - previous.lastConnectedAtMillis >= MINUTE_MILLIS)
                            {
                                observedMinuteMillis
                            }
                            else
                            {
                                previous.lastConnectedAtMillis
                            }
                        } ?: observedMinuteMillis,
                    cells = mergedCells.values.sortedWith(compareBy(StoredCell::cell)),
                    positionEstimates = existing?.positionEstimates.orEmpty(),
                )
        }
    }

    /**
     * Parses the stored JSON field by field, skipping entries that fail validation instead of
     * failing the whole load.
     */
    private fun readDatabase(): PersistedDatabase {
        // Any exception while parsing gives PersistedDatabase(), and the next write replaces the
        // stored JSON with the in-memory state.
        return runCatching {
            val root = JSONObject(preferences.getString(STORE_V1, EMPTY_STORE) ?: EMPTY_STORE)
            val stationArray = root.optJSONArray("stations") ?: JSONArray()
            // Stations come out newest last connection first, and EN-DC markers are then spread across
            // sibling stations.
            val stations = buildList {
                for (index in 0 until stationArray.length()) {
                    val item = stationArray.optJSONObject(index) ?: continue
                    val plmn = item.optString("plmn")
                    // A missing or unknown RAT name is read as LTE.
                    val rat = RadioAccessTechnology.entries.firstOrNull {
                        it.name == item.optString("rat")
                    } ?: RadioAccessTechnology.LTE
                    val tac = item.optInt("tac", -1)
                    val enb = item.optLong("enb", -1L)
                    // A negative count is clamped to 0 instead of dropping the station.
                    val connections = item.optInt("connections", 0).coerceAtLeast(0)
                    val firstSeen = item.optLong("first", -1L)
                    val lastSeen = item.optLong("last", -1L)
                    val hasEndc = item.optBoolean("has_endc", false)
                    // Area code and station id are checked with the RAT's own ranges; missing
                    // values default to -1 and fail.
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
                                    // Band entries need a positive band and a non-negative EARFCN;
                                    // they are normalized, then deduplicated and sorted.
                                    if (band > 0 && earfcn >= 0) {
                                        add(StoredBand(band, earfcn).normalized())
                                    }
                                }
                            }.distinct().sorted()
                            // A cell with no valid band is dropped.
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
                            // instead; if both are missing, -1 fails the locationId > 0 check.
                            val locationId = locationObject.optInt(
                                "location_id",
                                locationObject.optInt("cell_group", -1)
                            )
                            val latitude = locationObject.optDouble("latitude", Double.NaN)
                            val longitude = locationObject.optDouble("longitude", Double.NaN)
                            val uncertainty = locationObject.optDouble(
                                "uncertainty_m",
                                Double.NaN
                            ).toFloat()
                            val weight = locationObject.optDouble("weight", Double.NaN).toFloat()
                            // A present but non-numeric value becomes NaN, which fails the 0..360
                            // check below and drops the estimate.
                            val sectorDegrees = if (locationObject.has("sector_degrees")) {
                                locationObject.optDouble("sector_degrees", Double.NaN).toFloat()
                            } else null
                            val sectorCount = locationObject.optInt("sector_count", -1)
                                .takeIf { it in 2..4 }
                            val primaryPci = locationObject.optInt("pci", -1)
                            val observedAt = locationObject.optLong("observed_at", -1L)
                            val observationCount = locationObject.optInt("observation_count", -1)
                            // Stores without a solver revision read as 0, so later merges treat
                            // them as older than the current solver.
                            val solverRevision = locationObject.optInt("solver_revision", 0)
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
                                    // Invalid sectors are skipped one by one here, while the CSV
                                    // parser rejects the whole list instead.
                                    if (sectorPci !in VALID_PCI_RANGE || degrees !in 0f..360f) {
                                        continue
                                    }
                                    add(StoredStationSector(sectorPci, degrees))
                                }
                            }.distinctBy { it.pci }
                                .sortedBy { it.pci }
                            // NaN values from missing fields fail these comparisons, so an
                            // estimate missing latitude, longitude, uncertainty or weight is
                            // dropped.
                            if (
                                locationId > 0 &&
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
                                    locationId, latitude, longitude,
                                    uncertainty, weight, sectorDegrees, sectorCount, primaryPci,
                                    observedAt, observationCount, sectors, solverRevision
                                ))
                            }
                        }
                    }
                    val historyArray = item.optJSONArray("connection_history")
                    val connectionHistory = buildList {
                        for (historyIndex in 0 until (historyArray?.length() ?: 0)) {
                            // Only LTE stations keep a connection history; for other RATs the loop
                            // stops at once.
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
                    // A station left without valid cells is dropped together with its estimates
                    // and history.
                    if (cells.isNotEmpty()) {
                        add(
                            StoredStation(
                                rat = rat,
                                plmn = plmn,
                                tac = tac,
                                enb = enb,
                                connectionCount = connections,
                                firstConnectedAtMillis = firstSeen,
                                lastConnectedAtMillis = lastSeen,
                                cells = cells,
                                hasEndcConnection = hasEndc,
                                positionEstimates = normalizePositionEstimates(locationEstimates),
                                connectionHistory = normalizeConnectionHistory(connectionHistory)
                            )
                        )
                    }
                }
            }.sortedByDescending { it.lastConnectedAtMillis }.let { propagateEndcMarkers(it) }
            val manualArray = root.optJSONArray("manual_nr_selections")
            val manualSelections = manualArray?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        // A selection needs a known carrier other than UNKNOWN, an eNB and PCI in
                        // range, and a token TaiwanNrBands can resolve; duplicates by anchorId
                        // keep the first.
                        val carrier = Carrier.entries.firstOrNull {
                            it.name == item.optString("carrier")
                        } ?: continue
                        val enb = item.optLong("enb", -1L)
                        val pci = item.optInt("pci", -1)
                        val earfcn = item.optInt("earfcn", -1)
                        val profileId = item.optString("profile")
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
            PersistedDatabase(
                stations,
                manualSelections.orEmpty().distinctBy { it.anchorId() }.sortedBy { it.anchorId() }
            )
        }.getOrDefault(PersistedDatabase())
    }

    // Marks every LTE station that shares PLMN and eNodeB with an LTE station already known
    // to have had an EN-DC connection.
    private fun propagateEndcMarkers(stations: List<StoredStation>): List<StoredStation> {
        // E.g. LTE stations with the same PLMN and eNB 5 but TACs 100 and 200: if only the first
        // has the EN-DC flag, the second gets it too; stations of other RATs are never changed or
        // used as anchors.
        val anchors = stations.asSequence()
            .filter { it.rat == RadioAccessTechnology.LTE && it.hasEndcConnection }
            .map { EndcAnchorKey(it.plmn, it.enb) }
            .toSet()
        if (anchors.isEmpty()) return stations
        return stations.map { station ->
            if (
                station.rat == RadioAccessTechnology.LTE &&
                !station.hasEndcConnection &&
                EndcAnchorKey(station.plmn, station.enb) in anchors
            ) station.copy(hasEndcConnection = true) else station
        }
    }

    /**
     * Builds the whole JSON from the given list and the current manualNrSelections; the version
     * field is written but readDatabase does not read it.
     */
    private fun writeStations(stations: List<StoredStation>) {
        val root = JSONObject().put("version", 7)
        val array = JSONArray()
        stations.forEach { station ->
            val stationJson = JSONObject().apply {
                put("rat", station.rat.name)
                put("plmn", station.plmn)
                put("tac", station.tac)
                put("enb", station.enb)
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
                            .put("pci", connection.pci)
                            .put("band", connection.primaryBand.bandNumber)
                            .put("earfcn", connection.primaryBand.earfcn)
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
                        // Optional values are left out when null, so readDatabase reads them back
                        // as null.
                        estimate.sectorCenterDegrees?.let { put("sector_degrees", it) }
                        estimate.sectorCount?.let { put("sector_count", it) }
                        val sectorAssignments = JSONArray()
                        estimate.sectors.forEach { sector ->
                            sectorAssignments.put(JSONObject()
                                .put("pci", sector.pci)
                                .put("degrees", sector.centerDegrees))
                        }
                        put("sectors", sectorAssignments)
                        put("pci", estimate.pci)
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
                            put("pci", cell.pci)
                            put("bands", JSONArray().apply {
                                cell.bands.forEach { band ->
                                    put(JSONObject().put("band", band.bandNumber).put("earfcn", band.earfcn))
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
                        put("enb", selection.enb)
                        put("pci", selection.pci)
                        put("earfcn", selection.earfcn)
                        put("profile", selection.profileToken)
                    })
                }
            }
        )
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(STORE_V1, root.toString()).apply()
    }

    /**
     * Moves entries keyed by the legacy prefix followed by carrier, eNB, PCI and EARFCN separated
     * by colons, each holding a profile token, into manualNrSelections.
     */
    private fun migrateLegacyManualNrSelections() {
        val legacySelections = legacyManualNrPreferences.all.mapNotNull { (key, value) ->
            val stored = value as? String ?: return@mapNotNull null
            val parts = key.removePrefix("nr_anchor:").split(
                ':'
            )
            // Keys without the prefix or without exactly four parts after it are skipped.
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
        // When no entry is valid, the method returns before the clear below, so the legacy file
        // keeps its contents.
        if (legacySelections.isEmpty()) return
        // Selections already stored win over legacy entries with the same anchor.
        val mergedById = manualNrSelections.associateBy(StoredManualNrSelection::anchorId).toMutableMap()
        legacySelections.forEach { selection -> mergedById.putIfAbsent(selection.anchorId(), selection) }
        val merged = mergedById.values.sortedBy { it.anchorId() }
        // Writes only when the merge changed something; a legacy copy of a stored selection causes
        // no write.
        if (merged != manualNrSelections) {
            manualNrSelections = merged
            writeStations(_stations.value)
        }
        // Cleared once any valid entry has been seen, whether or not it was added.
        legacyManualNrPreferences.edit().clear().apply()
    }

    /**
     * Encodes each selection as carrier, eNB, PCI, EARFCN and token joined by '|', with selections
     * separated by ';'; parseManualNrSelections reads the same format.
     */
    private fun List<StoredManualNrSelection>.toCsvValue(): String = joinToString(";") { selection ->
        "${selection.carrier.name}|${selection.enb}|${selection.pci}|${selection.earfcn}|" +
            selection.profileToken
    }

    /**
     * Returns an empty list for a blank value and null when any item is malformed or out of range,
     * which makes importCsv abort.
     */
    private fun parseManualNrSelections(value: String): List<StoredManualNrSelection>? {
        val selections = value.split(';').filter(String::isNotBlank).map { item ->
            val parts = item.split('|', limit = 5)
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

    /**
     * Nine '|' fields per entry, in the order parseConnectionHistory expects, with entries
     * separated by ';'.
     */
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

    /**
     * Returns null, aborting the import, when any entry lacks exactly nine fields or fails a
     * check; only LTE entries are accepted.
     */
    private fun parseConnectionHistory(value: String): List<StationConnectionCsvEntry>? {
        val entries = mutableListOf<StationConnectionCsvEntry>()
        for (item in value.split(';').filter(String::isNotBlank)) {
            val parts = item.split('|')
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

    /**
     * Drops invalid entries, normalizes bands, removes exact duplicates keeping the first, and
     * sorts newest first, then by cell and PCI; the list is not capped.
     */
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

    /**
     * Because duplicates keep their first occurrence, an entry already in the first list wins over
     * an identical one in the second.
     */
    private fun mergeConnectionHistory(
        first: List<StoredStationConnection>,
        second: List<StoredStationConnection>
    ): List<StoredStationConnection> =
        normalizeConnectionHistory(first + second)

    /**
     * Fifteen '|' fields per estimate, with sectors written as pci@degrees separated by ','; this
     * is the longest layout parseStationPositionEstimates accepts.
     */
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

private fun parseStoredStationSectors(value: String): List<StoredStationSector>? {
    if (value.isBlank()) {
        return emptyList()
    }
    // Any malformed or out-of-range sector rejects the whole list.
    return buildList {
        value.split(',').forEach { item ->
            val parts = item.split('@', limit = 2)
            if (parts.size != 2) {
                return null
            }
            val pci = parts[0].toIntOrNull() ?: return null
            val center = parts[1].toFloatOrNull() ?: return null
            if (pci !in VALID_PCI_RANGE || center !in 0.0f..360.0f) {
                return null
            }
            add(
                StoredStationSector(
                    pci = pci,
                    centerDegrees = center,
                ),
            )
        }
    }
        .distinctBy { sector -> sector.pci }
        .sortedBy { sector -> sector.pci }
}

/**
 * Accepts 12 to 15 '|' fields per entry; fields 0 to 8 are fixed, and the sector count, sector
 * list and solver revision appear only in longer entries; any bad entry returns null.
 */
private fun parseStationPositionEstimates(value: String): List<StationPositionCsvEntry>? {
    val entries = mutableListOf<StationPositionCsvEntry>()
    value.split(';')
        .filter(String::isNotBlank)
        .forEach { item ->
            val parts = item.split('|')
            if (parts.size !in 12..15) {
                return null
            }
            val incomingOperator = parts[0].takeIf(String::isNotBlank) ?: return null
            val tacValue = parts.getOrNull(1)?.toIntOrNull() ?: return null
            val enbIdValue = parts.getOrNull(2)?.toLongOrNull() ?: return null
            val estimateLocationId = parts.getOrNull(3)?.toIntOrNull() ?: return null
            val latitude = parts.getOrNull(4)?.toDoubleOrNull() ?: return null
            val longitude = parts.getOrNull(5)?.toDoubleOrNull() ?: return null
            val uncertainty = parts.getOrNull(6)?.toFloatOrNull() ?: return null
            val confidence = parts.getOrNull(7)?.toFloatOrNull() ?: return null
            val sectorCenter = parts.getOrNull(8)
                ?.takeIf(String::isNotBlank)
                ?.toFloatOrNull()
            // A present value that fails to parse rejects the entry, while a blank one means no
            // sector center.
            if (sectorCenter == null && parts[8].isNotBlank()) {
                return null
            }
            val sectorCount = if (parts.size >= 13) {
                parts.getOrNull(9)
                    ?.takeIf(String::isNotBlank)
                    ?.toIntOrNull()
                    .also { value ->
                        if (value == null && parts[9].isNotBlank()) {
                            return null
                        }
                    }
            } else {
                null
            }
            // Rows with 13 or more columns carry the sector count, which shifts the following columns by one.
            val legacySeenOffset = if (parts.size >= 13) 1 else 0
            val observedPci = parts.getOrNull(9 + legacySeenOffset)?.toIntOrNull() ?: return null
            val lastSeenMillis = parts.getOrNull(10 + legacySeenOffset)?.toLongOrNull() ?: return null
            val observationCount = parts.getOrNull(11 + legacySeenOffset)?.toIntOrNull() ?: return null
            // The sector list is read from field 13 only in entries with 14 or more fields.
            val estimateSectors = if (parts.size >= 14) {
                parseStoredStationSectors(parts[13])
                    ?: return null
            } else {
                emptyList()
            }
            // The solver revision in field 14 is clamped to at least 0; shorter entries use 0.
            val solverRevision = if (parts.size >= 15) {
                parts[14].toIntOrNull()?.coerceAtLeast(0)
                    ?: return null
            } else {
                0
            }
            if (
                tacValue !in VALID_TAC_RANGE ||
                enbIdValue !in VALID_ENB_RANGE ||
                estimateLocationId <= 0 ||
                latitude !in -90.0..90.0 ||
                longitude !in -180.0..180.0 ||
                uncertainty <= 0.0f ||
                confidence < 0.0f ||
                observedPci !in VALID_PCI_RANGE ||
                lastSeenMillis < 0L ||
                observationCount < 2 ||
                (sectorCenter != null && sectorCenter !in 0.0f..360.0f) ||
                (sectorCount != null && sectorCount !in 2..4)
            ) {
                return null
            }
            // The station part carries only PLMN, TAC, eNB and the observation time, enough to key
            // the estimate; the importer uses no other station fields from it.
            entries += StationPositionCsvEntry(
                station = StoredStation(
                    plmn = incomingOperator,
                    tac = tacValue,
                    enb = enbIdValue,
                    connectionCount = 0,
                    firstConnectedAtMillis = lastSeenMillis,
                    lastConnectedAtMillis = lastSeenMillis,
                    cells = emptyList(),
                ),
                estimate = StoredStationPositionEstimate(
                    locationId = estimateLocationId,
                    latitude = latitude,
                    longitude = longitude,
                    uncertaintyMeters = uncertainty,
                    confidenceWeight = confidence,
                    sectorCenterDegrees = sectorCenter,
                    sectorCount = sectorCount,
                    pci = observedPci,
                    observedAtMillis = lastSeenMillis,
                    observationCount = observationCount,
                    sectors = estimateSectors,
                    solverRevision = solverRevision,
                ),
            )
        }
    return entries
}

/**
 * Adds incoming estimates oldest first, each merged with the newest stored estimate that overlaps
 * it in space or shares a PCI, or kept as a new location when none does; normalizing then caps the
 * history per location.
 */
private fun mergePositionEstimates(
    current: List<StoredStationPositionEstimate>,
    incoming: List<StoredStationPositionEstimate>,
): List<StoredStationPositionEstimate> {
    val merged = current.toMutableList()
    incoming
        .sortedBy(StoredStationPositionEstimate::observedAtMillis)
        .forEach { candidate ->
            val previous = merged
                .filter { existing ->
                    existing.overlapsPhysicalLocation(candidate) ||
                        existing.sharesObservedPci(candidate)
                }
                .maxByOrNull(StoredStationPositionEstimate::observedAtMillis)
            // E.g. stored ids 1 and 3 and an unmatched candidate with id 3 give id 4; an unmatched
            // candidate with id 2 keeps 2.
            val next = if (previous == null) {
                // A new location keeps its id unless that id is already taken.
                val locationId = if (merged.any { estimate -> estimate.locationId == candidate.locationId }) {
                    (merged.maxOfOrNull(StoredStationPositionEstimate::locationId) ?: 0) + 1
                } else {
                    candidate.locationId
                }
                candidate.copy(locationId = locationId)
            } else {
                mergePhysicalPositionState(previous, candidate)
            }
            // The merged result is appended rather than replacing the previous estimate, so each
            // location keeps a history that normalization trims to its newest entries.
            merged += next
        }
    return normalizePositionEstimates(merged)
}

/**
 * Checks each unordered pair once, i before j, and stops at the first match; lists with fewer than
 * two items return false.
 */
private fun <T> List<T>.anyIndexedPair(predicate: (T, T) -> Boolean): Boolean {
    for (leftIndex in indices) {
        for (rightIndex in leftIndex + 1 until size) {
            if (predicate(this[leftIndex], this[rightIndex])) {
                return true
            }
        }
    }
    return false
}

/**
 * Combines a new estimate with the stored estimate it matched; the result keeps the stored
 * location id and takes the candidate's PCI.
 */
private fun mergePhysicalPositionState(
    previous: StoredStationPositionEstimate,
    candidate: StoredStationPositionEstimate,
): StoredStationPositionEstimate {
    val distanceMeters = previous.distanceTo(candidate)
    val legacySolver = previous.solverRevision < StationPositionEstimator.CURRENT_SOLVER_REVISION
    // E.g. uncertainties 40 m and 30 m give hypot 50 and a threshold of 150 m; small uncertainties
    // fall back to 90 m.
    val mergeThreshold = max(
        90.0,
        hypot(
            previous.uncertaintyMeters.toDouble(),
            candidate.uncertaintyMeters.toDouble(),
        ) * 3.0,
    )
    // E.g. a stored weight of 0.5 requires at least 0.62, while a stored weight of 0.3 requires
    // 0.55.
    val strongSinglePassUpdate =
        candidate.confidenceWeight >= max(0.55f, previous.confidenceWeight + 0.12f)
    // An estimate from an older solver revision is always merged, whatever the distance.
    val shouldMerge = legacySolver || distanceMeters <= mergeThreshold || strongSinglePassUpdate
    val sameEstimate = distanceMeters <= mergeThreshold
    // Weights grow with confidence and shrink with the square of the uncertainty.
    val aggregateConfidence = max(0.02f, previous.confidenceWeight).toDouble() /
        (max(24f, previous.uncertaintyMeters) * max(24f, previous.uncertaintyMeters))
    val candidateConfidence = max(0.02f, candidate.confidenceWeight).toDouble() /
        (max(24f, candidate.uncertaintyMeters) * max(24f, candidate.uncertaintyMeters))
    val totalConfidence = aggregateConfidence + candidateConfidence
    // When merged but farther apart than the threshold, the candidate position replaces the stored
    // one outright instead of being averaged.
    val latitude = when {
        !shouldMerge -> previous.latitude
        !sameEstimate -> candidate.latitude
        totalConfidence <= 0.0 -> candidate.latitude
        else -> (
            previous.latitude * aggregateConfidence +
                candidate.latitude * candidateConfidence
            ) / totalConfidence
    }
    val longitude = when {
        !shouldMerge -> previous.longitude
        !sameEstimate -> candidate.longitude
        totalConfidence <= 0.0 -> candidate.longitude
        else -> (
            previous.longitude * aggregateConfidence +
                candidate.longitude * candidateConfidence
            ) / totalConfidence
    }
    // E.g. weights 0.8 and 0.5 give 0.8 + 0.175 = 0.975, capped at 1.
    val mergedConfidence = when {
        !shouldMerge -> previous.confidenceWeight
        !sameEstimate -> candidate.confidenceWeight
        else -> (
            max(previous.confidenceWeight, candidate.confidenceWeight) +
                minOf(previous.confidenceWeight, candidate.confidenceWeight) * 0.35f
            ).coerceAtMost(1f)
    }
    // E.g. uncertainties 50 m and 25 m with weights 0.8 and 0.5 give 25 × 0.94 = 23.5, raised to
    // the 24 m floor.
    val mergedUncertainty = when {
        !shouldMerge -> previous.uncertaintyMeters
        !sameEstimate -> candidate.uncertaintyMeters
        else -> (
            minOf(previous.uncertaintyMeters, candidate.uncertaintyMeters) *
                (1f - minOf(previous.confidenceWeight, candidate.confidenceWeight) * 0.12f)
            ).coerceAtLeast(24f)
    }
    val mergedSectors = mergeObservedSectors(previous, candidate)
    // The candidate's sector count is used only when merging and when its weight is at least 75%
    // of the stored weight; otherwise the stored count stays.
    val preferCandidateIdentity =
        shouldMerge && candidate.confidenceWeight >= previous.confidenceWeight * 0.75f
    return StoredStationPositionEstimate(
        locationId = previous.locationId,
        latitude = latitude,
        longitude = longitude,
        uncertaintyMeters = mergedUncertainty,
        confidenceWeight = mergedConfidence,
        sectorCenterDegrees = mergedSectors.firstOrNull { sector -> sector.pci == candidate.pci }
            ?.centerDegrees ?: previous.sectorCenterDegrees,
        sectorCount = (if (preferCandidateIdentity) candidate.sectorCount else null) ?: previous.sectorCount,
        pci = candidate.pci,
        observedAtMillis = max(previous.observedAtMillis, candidate.observedAtMillis),
        observationCount = max(previous.observationCount, candidate.observationCount),
        sectors = mergedSectors,
        solverRevision = if (shouldMerge) candidate.solverRevision else previous.solverRevision,
    )
}

/**
 * True when the two estimates have any PCI in common, counting each estimate's own PCI together
 * with its sector PCIs.
 */
private fun StoredStationPositionEstimate.sharesObservedPci(
    other: StoredStationPositionEstimate,
): Boolean {
    return observedPcis().intersect(other.observedPcis()).isNotEmpty()
}

private fun StoredStationPositionEstimate.observedPcis(): Set<Int> =
    (sectors.map { sector -> sector.pci } + pci).toSet()

/**
 * Flat-earth distance in meters: 110_540 m per degree of latitude and 111_320 m per degree of
 * longitude scaled by the cosine of the mean latitude; e.g. 0.001° of latitude is about 110.5 m.
 */
private fun StoredStationPositionEstimate.distanceTo(
    other: StoredStationPositionEstimate,
): Double {
    val averageLatitude = (latitude + other.latitude) / 2.0
    val latitudeMeters = (other.latitude - latitude) * 110_540.0
    val longitudeMeters =
        (other.longitude - longitude) *
            111_320.0 *
            cos(Math.toRadians(averageLatitude))
    return hypot(longitudeMeters, latitudeMeters)
}

private fun mergeObservedSectors(
    first: StoredStationPositionEstimate,
    second: StoredStationPositionEstimate,
): List<StoredStationSector> {
    // An estimate without a sector list uses its own PCI and sector center as a single sector, or
    // nothing when it has no center.
    val firstSectors = first.sectors.ifEmpty {
        first.sectorCenterDegrees?.let { center ->
            listOf(StoredStationSector(first.pci, center))
        }.orEmpty()
    }
    val secondSectors = second.sectors.ifEmpty {
        second.sectorCenterDegrees?.let { center ->
            listOf(StoredStationSector(second.pci, center))
        }.orEmpty()
    }
    // Sectors with the same PCI are combined by a confidence-weighted circular mean of their centers.
    return (
        firstSectors.map { sector -> sector to first.confidenceWeight } +
            secondSectors.map { sector -> sector to second.confidenceWeight }
        )
        .groupBy { weightedSector -> weightedSector.first.pci }
        .map { (pci, observations) ->
            val totalY = observations.sumOf { (sector, weight) ->
                sin(Math.toRadians(sector.centerDegrees.toDouble())) * max(0.02f, weight)
            }
            val totalX = observations.sumOf { (sector, weight) ->
                cos(Math.toRadians(sector.centerDegrees.toDouble())) * max(0.02f, weight)
            }
            // atan2 gives -180..180, so 360 is added and the sum taken modulo 360; e.g. 350° and
            // 10° with equal weights give 0°, not the 180° a plain average would.
            val centerDegrees =
                ((Math.toDegrees(atan2(totalY, totalX)) + 360.0) % 360.0).toFloat()
            StoredStationSector(pci = pci, centerDegrees = centerDegrees)
        }
        .sortedBy { sector -> sector.pci }
}

    // Two estimates overlap when their distance is within twice the smaller uncertainty,
    // clamped to 90..180 m. Degrees are converted to meters with an equirectangular approximation.
    private fun StoredStationPositionEstimate.overlapsPhysicalLocation(
        other: StoredStationPositionEstimate
    ): Boolean {
        // E.g. uncertainties 30 m and 70 m give 2 × 30 = 60, raised to 90 m; 100 m and 120 m give
        // 200, lowered to 180 m.
        val thresholdMeters = min(
            180.0,
            max(90.0, minOf(uncertaintyMeters, other.uncertaintyMeters) * 2.0)
        )
        val northMeters = (other.latitude - latitude) * 110540.0
        val eastMeters = (other.longitude - longitude) * 111320.0 *
            cos(Math.toRadians((latitude + other.latitude) / 2.0))
        return hypot(eastMeters, northMeters) <= thresholdMeters
    }

    // Drops invalid estimates, de-duplicates by (location, observation time) and keeps
    // at most six estimates per location.
    private fun normalizePositionEstimates(
        estimates: List<StoredStationPositionEstimate>
    ): List<StoredStationPositionEstimate> =
        estimates
            .filter { estimate ->
                estimate.locationId > 0 &&
                    estimate.latitude in -90.0..90.0 &&
                    estimate.longitude in -180.0..180.0 &&
                    estimate.uncertaintyMeters > 0f &&
                    estimate.confidenceWeight >= 0f &&
                    estimate.pci in VALID_PCI_RANGE &&
                    estimate.observedAtMillis >= 0L &&
                    estimate.observationCount >= 2 &&
                    (estimate.sectorCenterDegrees?.let { it in 0f..360f } ?: true) &&
                    (estimate.sectorCount?.let { it in 2..4 } ?: true) &&
                    estimate.sectors.all { sector ->
                        sector.pci in VALID_PCI_RANGE && sector.centerDegrees in 0f..360f
                    }
            }
            .associateBy { it.locationId to it.observedAtMillis }
            .values
            .groupBy { it.locationId }
            .flatMap { (_, group) ->
                group.sortedByDescending { it.observedAtMillis }.take(MAX_POSITION_ESTIMATES_PER_LOCATION)
            }
            .sortedByDescending { it.observedAtMillis }

    /**
     * Quotes a field only when it contains a comma, quote, CR or LF, doubling inner quotes; e.g.
     * a"b becomes "a""b", and every row ends with '\n'.
     */
    private fun StringBuilder.appendCsvRow(values: List<String>) {
        append(
            values.joinToString(",") { value ->
                if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + value.replace("\"", "\"\"") + "\""
                } else {
                    value
                }
            }
        )
        append('\n')
    }

    // Returns no rows when a quoted field is left unterminated.
    private fun parseCsvRows(content: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var index = 0
        // Reads one character at a time, tracking whether it is inside quotes; a doubled quote
        // inside quotes adds one literal quote and skips the second.
        while (index < content.length) {
            val char = content[index]
            when (char) {
                '"' -> {
                    if (inQuotes && content.getOrNull(index + 1) == '"') {
                        field.append('"')
                        index++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ',' -> if (inQuotes) {
                    field.append(char)
                } else {
                    row += field.toString()
                    field.clear()
                }
                '\n' -> if (inQuotes) {
                    field.append(char)
                } else {
                    row += field.toString()
                    field.clear()
                    rows += row.toList()
                    row.clear()
                }
                '\r' -> if (inQuotes) {
                    field.append(char)
                }
                else -> field.append(char)
            }
            index++
        }
        if (inQuotes) {
            return emptyList()
        }
        // A last row without a trailing newline is still kept.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row += field.toString()
            rows += row.toList()
        }
        return rows
    }

    /**
     * Reads ';'-separated bands written as B followed by a number and a bracketed sub-number, e.g.
     * "B3[1850];B28[9410]"; unmatched parts are skipped.
     */
    private fun parseCsvBands(value: String): List<StoredBand> =
        value.split(';')
            .mapNotNull { part ->
                val match = BAND_PATTERN.matchEntire(part.trim()) ?: return@mapNotNull null
                val number = match.groupValues[1].toIntOrNull()
                val subNumber = match.groupValues[2].toIntOrNull()
                if (number != null && number > 0 && subNumber != null && subNumber >= 0) {
                    StoredBand(number, subNumber).normalized()
                } else {
                    null
                }
            }
            .distinct()
            .sorted()


    /**
     * One cell sighting during an LTE or NR SA merge, already tied to a station key and cell id.
     */
    private data class Observation(
        val stationKey: StationKey,
        val cell: Int,
        val pci: Int,
        val band: StoredBand,
        val isPrimary: Boolean
    )

    /**
     * Result of resolveStationContext: the LTE station key and the cell id within that station.
     */
    private data class StationContext(
        val stationKey: StationKey,
        val cell: Int
    )

    /**
     * One WCDMA cell sighting, with CID as cell id and PSC in place of the PCI.
     */
    private data class WcdmaObservation(
        val stationKey: StationKey,
        val cid: Int,
        val psc: Int,
        val band: StoredBand,
        val isPrimary: Boolean
    )

    private companion object {
        private const val PREFERENCES_NAME = "station_database"
        private const val PREFERENCES_KEY = "stations_v1"
        private const val LEGACY_MANUAL_NR_PREFERENCES = "manual_nr_selections"
        private const val MANUAL_NR_METADATA_ROW = "__manual_nr_selections__"
        private const val STATION_POSITION_METADATA_ROW = "__station_position_estimates__"
        private const val STATION_CONNECTION_HISTORY_METADATA_ROW =
            "__station_connection_history__"
        // Column indexes into CSV_HEADER; metadata rows put their payload in the column of the
        // same name.
        private const val HAS_ENDC_COLUMN = 9
        private const val MANUAL_NR_SELECTIONS_COLUMN = 10
        private const val STATION_POSITION_ESTIMATES_COLUMN = 12
        private const val STATION_CONNECTION_HISTORY_COLUMN = 13
        private const val LEGACY_MANUAL_NR_KEY_PREFIX = "nr_anchor:"
        // normalizePositionEstimates keeps at most this many of the newest estimates per location
        // id.
        private const val MAX_POSITION_ESTIMATES_PER_LOCATION = 6
        private const val MINUTE_MILLIS = 60_000L
        // Consecutive snapshots a differing LTE PCI must be seen in before it replaces the stored
        // one.
        private const val REQUIRED_CONFLICT_SIGHTINGS = 3
        // Consecutive identical serving pairs a subscription needs before recordAll merges its
        // snapshot.
        private const val REQUIRED_SERVING_PAIR_CONFIRMATIONS = 2
        // Column order of the CURRENT export; importCsv detects the format by exact match of the
        // first row against this list and its prefixes.
        private val CSV_HEADER = listOf(
            "plmn",
            "tac",
            "enb",
            "connection_count",
            "first_connected_at_millis",
            "last_connected_at_millis",
            "cell",
            "pci",
            "bands",
            "has_endc",
            "manual_nr_selections",
            "rat",
            "station_position_estimates",
            "station_connection_history"
        )

        // Older CSV layouts, each one column shorter than the next newer one
        private val PREVIOUS_CSV_HEADER = CSV_HEADER.dropLast(1)
        // Each older layout is the next newer one minus its last column: 13, 12, 11, 10 and 9
        // columns.
        private val LEGACY_CSV_HEADER = PREVIOUS_CSV_HEADER.dropLast(1)
        private val OLDER_LEGACY_CSV_HEADER = LEGACY_CSV_HEADER.dropLast(1)
        private val OLDEST_LEGACY_CSV_HEADER = OLDER_LEGACY_CSV_HEADER.dropLast(1)
        private val ANCIENT_LEGACY_CSV_HEADER = OLDEST_LEGACY_CSV_HEADER.dropLast(1)
        private val BAND_PATTERN = Regex("B(\\d+)\\[(\\d+)]")
        // Cell roles an LTE snapshot may record; the serving roles below are filed under the
        // primary's station.
        private val RECORDABLE_ROLES = setOf(
            CellRole.PRIMARY,
            CellRole.SECONDARY_1,
            CellRole.SECONDARY_2,
            CellRole.SECONDARY_3,
            CellRole.SECONDARY_4,
            CellRole.NEIGHBOR
        )
        private val SERVING_ROLES = setOf(
            CellRole.PRIMARY,
            CellRole.SECONDARY_1,
            CellRole.SECONDARY_2,
            CellRole.SECONDARY_3,
            CellRole.SECONDARY_4
        )
        private val VALID_ECI_RANGE = 1L..268_435_455L
        // Excludes 65535, unlike the WCDMA range in validAreaCode, which includes it.
        private val VALID_TAC_RANGE = 0 until 65535
        private val VALID_ENB_RANGE = 1L..999_999L
        private val VALID_PCI_RANGE = 0..503

        // LTE and any other RAT not listed use VALID_TAC_RANGE; WCDMA and NR SA use their own
        // bounds.
        fun validAreaCode(rat: RadioAccessTechnology, tac: Int): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> tac in 0 until 65536
            RadioAccessTechnology.NR_SA -> tac in 1 until 16777216
            else -> tac in VALID_TAC_RANGE
        }

        fun validStationId(rat: RadioAccessTechnology, id: Long): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> id in 0L until 4096L
            RadioAccessTechnology.NR_SA -> id in 1L until 16777216L
            else -> id in VALID_ENB_RANGE
        }

        fun validPhysicalCellId(rat: RadioAccessTechnology, pci: Int): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> pci in 0 until 512
            RadioAccessTechnology.NR_SA -> pci in 0 until 1008
            else -> pci in VALID_PCI_RANGE
        }
    }
}


/**
 * Preference key of the single JSON string holding the whole database.
 */
private const val STORE_V1 = "stations_v1"
/**
 * Used when the key is missing, so a fresh install parses to a store with an empty station list.
 */
private const val EMPTY_STORE = """{"stations":[]}"""
