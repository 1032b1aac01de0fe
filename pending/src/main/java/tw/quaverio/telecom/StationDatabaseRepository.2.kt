package tw.quaverio.telecom

import kotlinx.coroutines.flow.MutableStateFlow

class StationDatabaseRepository {
    private val _stations = MutableStateFlow<List<StoredStation>>(emptyList())
    private var lastPersistedAtMillis = 0L

    private var manualNrSelections: List<StoredManualNrSelection> = emptyList()
    private val pendingPciConflicts = mutableMapOf<PendingCellKey, PendingPci>()

    /** Attaches the located LTE estimates to their already known stations, merging them
     *  with the estimates stored so far, and persists the result when anything changed. */
    @Synchronized
    fun recordStationPositionEstimates(estimates: List<StationPositionEstimate>) {
        // Initialization runs even when the input is empty.
        ensureInitialized()
        if (estimates.isEmpty()) return
        val currentStations = _stations.value
        val byKey = currentStations.associateBy {
            StationKey(it.rat, it.plmn, it.tac, it.enb)
        }.toMutableMap()
        // Estimates missing a position, an uncertainty or a PLMN are skipped, and every kept
        // estimate is keyed as LTE.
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
                confidence = estimate.confidenceWeight.coerceIn(0f, 1f),
                selectedSectorDegrees = estimate.highlightedSectorCenterDegrees,
                sectorCount = estimate.sectorCount,
                selectedPci = estimate.highlightedPci,
                capturedAtMillis = latest.capturedAtMillis,
                samples = estimate.observations.size,
                sectors = estimate.sectors.map {
                    StoredStationSector(
                        pci = it.pci,
                        centerDegrees = it.centerDegrees
                    )
                },
                4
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
        // The list is rebuilt sorted by last connection with ENDC markers propagated. The equality
        // check then skips the write when nothing changed.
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

    @Synchronized
    fun importCsv(content: String): Int {
        ensureInitialized()
        val rows = parseCsvRows(content)
        // The header row alone picks the format. An unknown header returns 0 before any data row
        // is examined.
        val format = when (rows.firstOrNull()) {
            CSV_HEADER -> CsvFormat.CURRENT
            PREVIOUS_CSV_HEADER -> CsvFormat.PREVIOUS
            LEGACY_CSV_HEADER -> CsvFormat.LEGACY
            OLDER_LEGACY_CSV_HEADER -> CsvFormat.OLDER_LEGACY
            OLDEST_LEGACY_CSV_HEADER -> CsvFormat.OLDEST_LEGACY
            ANCIENT_LEGACY_CSV_HEADER -> CsvFormat.ANCIENT_LEGACY
            else -> return 0
        }
        // A file with only a header returns 0, so an empty import never clears pending conflicts
        // or triggers a write.
        if (rows.size < 2) return 0

        val imported = mutableMapOf<StationKey, StoredStation>()
        val importedSelections = mutableMapOf<StoredManualNrSelection.AnchorId, StoredManualNrSelection>()
        val importedEstimates =
            mutableMapOf<StationKey, MutableList<StoredStationPositionEstimate>>()
        val importedHistory =
            mutableMapOf<StationKey, MutableList<StoredStationConnection>>()

        rows.drop(1).forEach { row ->
            if (row.size != format.columnCount) return 0
            val selectionsJson = row.getOrNull(10).orEmpty()
            // Marker rows carry a JSON payload in one column instead of station fields. Each
            // marker kind is accepted only in the formats checked below; in any other format it
            // rejects the file.
            if (row.firstOrNull() == "__manual_nr_selections__") {
                if (format !in setOf(
                        CsvFormat.CURRENT,
                        CsvFormat.PREVIOUS,
                        CsvFormat.LEGACY,
                        CsvFormat.OLDER_LEGACY
                    )
                ) return 0
                val selections = parseManualNrSelections(selectionsJson) ?: return 0
                selections.forEach { importedSelections[it.anchorId()] = it }
                return@forEach
            }
            if (row.firstOrNull() == "__station_position_estimates__") {
                if (format !in setOf(CsvFormat.CURRENT, CsvFormat.PREVIOUS)) return 0
                // Index 12 is read only after the format check, because the older formats have
                // fewer columns.
                val estimates = parseStationPositionEstimates(row[12]) ?: return 0
                estimates.forEach { entry ->
                    importedEstimates.getOrPut(entry.key) { mutableListOf() } += entry.estimate
                }
                return@forEach
            }
            if (row.firstOrNull() == "__station_connection_history__") {
                if (format != CsvFormat.CURRENT) return 0
                val connections = parseConnectionHistory(row[13]) ?: return 0
                connections.forEach { entry ->
                    importedHistory.getOrPut(entry.key) { mutableListOf() } += entry.connection
                }
                return@forEach
            }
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
            // Only these formats carry a technology column; rows in older formats are always
            // treated as LTE.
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
            // An absent column counts as false; any value other than "true" or "false" rejects the
            // file.
            val hasEndcConnection = when (row.getOrNull(9)?.trim()?.lowercase()) {
                null, "false" -> false
                "true" -> true
                else -> return 0
            }
            // Any invalid field rejects the entire import, not just this row.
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
            val existing = imported[key]
            val cellsById = existing?.cells.orEmpty().associateBy { it.cell }.toMutableMap()
            val cell = cellsById[cellId]
            // The same cell listed twice with different PCIs is a contradiction and rejects the
            // file.
            if (cell != null && cell.pci != pci) return 0
            cellsById[cellId] = StoredCell(
                cell = cellId,
                pci = pci,
                bands = ((cell?.bands.orEmpty()) + bands).distinct().sorted()
            )
            // Repeated rows for one station within the file are combined: the largest connection
            // count wins rather than a sum, the earliest first time, the latest last time, and
            // ENDC if any row has it.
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

        if (imported.isEmpty() && importedSelections.isEmpty() &&
            importedEstimates.isEmpty() && importedHistory.isEmpty()
        ) return 0

        // Estimates and history attach only to stations that also appear as data rows. Entries
        // keyed to any other station are dropped here.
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
        imported.forEach { (key, newStation) ->
            val existing = byKey[key]
            if (existing == null) {
                byKey[key] = newStation
                return@forEach
            }
            val cellsById = existing.cells.associateBy { it.cell }.toMutableMap()
            newStation.cells.forEach { cell ->
                val existingCell = cellsById[cell.cell]
                // A PCI clash with a stored cell aborts before anything is assigned, because byKey
                // is a local copy.
                if (existingCell != null && existingCell.pci != cell.pci) return 0
                cellsById[cell.cell] = StoredCell(
                    cell = cell.cell,
                    pci = cell.pci,
                    bands = ((existingCell?.bands.orEmpty()) + cell.bands).distinct().sorted()
                )
            }
            // Stored and imported counts are summed in Long and capped, so a stored Int.MAX_VALUE
            // - 1 plus 5 yields Int.MAX_VALUE instead of wrapping negative.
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
                    current = existing.connectionHistory,
                    incoming = newStation.connectionHistory
                )
            )
        }

        val stations = byKey.values
            .sortedByDescending { it.lastConnectedAtMillis }
            .let(::propagateEndcMarkers)
        // Imported selections replace stored ones with the same anchor; other stored selections
        // are kept.
        val selectionsByAnchor = manualNrSelections
            .associateBy { it.anchorId() }
            .toMutableMap()
            .apply { putAll(importedSelections) }
        val selections = selectionsByAnchor.values.sortedBy { it.anchorId() }

        _stations.value = stations
        manualNrSelections = selections
        // Pending PCI conflicts are discarded after every successful import.
        pendingPciConflicts.clear()
        writeStations(stations)
        lastPersistedAtMillis = System.currentTimeMillis()
        // The result is the largest of the four counts, not their sum: 3 stations and 5 selections
        // return 5.
        return maxOf(
            imported.size,
            importedSelections.size,
            importedEstimates.size,
            importedHistory.size
        )
    }

    @Synchronized
    fun record(
        snapshot: NetworkSnapshot,
        subscriptionId: Int? = null,
        observedAtMillis: Long = System.currentTimeMillis()
    ) {
        // A single snapshot goes through the batch path with one shared timestamp.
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
}
