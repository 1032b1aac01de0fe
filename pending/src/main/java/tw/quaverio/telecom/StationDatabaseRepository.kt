package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StationDatabaseRepository(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val legacyManualNrPreferences: SharedPreferences = context.getSharedPreferences(
        LEGACY_MANUAL_NR_PREFERENCES,
        Context.MODE_PRIVATE
    )
    private val _stations = MutableStateFlow<List<StoredStation>>(emptyList())
    private var manualNrSelections: List<StoredManualNrSelection> = emptyList()
    /**
     * These maps are not thread-safe and are touched only inside synchronized methods.
     */
    private val lastPrimaryConnectionSites = mutableMapOf<Int, ConnectionSiteKey>()
    private val pendingPciConflicts = mutableMapOf<PendingCellKey, PendingPci>()
    private val servingPairConfirmations = mutableMapOf<Int, DatabaseServingPairConfirmation>()
    private var lastPersistedAtMillis = 0L

    @Volatile
    private var initialized = false

    @Synchronized
    fun initialize() {
        // Repeated calls are no-ops. The volatile flag lets ensureInitialized skip the lock once
        // loading is done.
        if (initialized) return
        val persistedDatabase = readDatabase()
        _stations.value = persistedDatabase.stations
        manualNrSelections = persistedDatabase.manualNrSelections
        // Migration runs after persisted selections are loaded and before the flag is set, so no
        // caller sees a partial state.
        migrateLegacyManualNrSelections()
        initialized = true
    }

    private fun ensureInitialized() {
        if (!initialized) {
            initialize()
        }
    }

    val stations: StateFlow<List<StoredStation>> = _stations.asStateFlow()

    @Synchronized
    fun deleteStation(rat: RadioAccessTechnology, plmn: String, tac: Int, enb: Long) {
        ensureInitialized()
        val stationKey = StationKey(rat, plmn, tac, enb)
        val updatedStations = _stations.value.filterNot {
            it.rat == rat && it.plmn == plmn && it.tac == tac && it.enb == enb
        }
        // An unchanged size means nothing matched, so there is nothing to write.
        if (updatedStations.size == _stations.value.size) return

        _stations.value = updatedStations
        // A selection survives only while some remaining station has its enb and a carrier derived
        // from the same plmn.
        manualNrSelections = manualNrSelections.filter { selection ->
            updatedStations.any { station ->
                station.enb == selection.enb &&
                    Carrier.fromNetwork(station.plmn, operatorName = null) == selection.carrier
            }
        }
        pendingPciConflicts.keys.removeAll { it.stationKey == stationKey }
        // ConnectionSiteKey has no tac, so a cached site matching this rat, plmn and enb is
        // removed whichever tac it came from.
        lastPrimaryConnectionSites.entries.removeAll {
            it.value == ConnectionSiteKey(stationKey.rat, stationKey.plmn, stationKey.enb)
        }
        writeStations(updatedStations)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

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
            if (station.rat == rat && station.plmn == plmn && station.enb == enb) {
                station.copy(positionEstimates = emptyList())
            } else {
                station
            }
        }
        // Data class equality detects a no-op, which avoids a write and a flow emission.
        if (updated == current) return
        _stations.value = updated
        writeStations(updated)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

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
        // This must use the same predicate as the map above, or the returned count will not match
        // what was cleared.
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

    @Synchronized
    fun clearNotReconnectedSince(cutoffMillis: Long?): Int {
        ensureInitialized()
        val current = _stations.value
        // A null cutoff yields an empty list, so every station is removed, not kept.
        val updated = cutoffMillis
            ?.let { cutoff -> current.filter { it.lastConnectedAtMillis >= cutoff } }
            .orEmpty()
        val removedCount = current.size - updated.size
        val updatedManualNrSelections = manualNrSelections.filter { selection ->
            updated.any { station ->
                station.enb == selection.enb &&
                    Carrier.fromNetwork(station.plmn, operatorName = null) == selection.carrier
            }
        }
        // A write is still needed when no station was removed but selections lost their last
        // matching station.
        if (removedCount == 0 && updatedManualNrSelections == manualNrSelections) return 0

        _stations.value = updated
        manualNrSelections = updatedManualNrSelections
        // These caches are dropped wholesale rather than filtered, since many stations may have
        // gone at once.
        pendingPciConflicts.clear()
        lastPrimaryConnectionSites.clear()
        writeStations(updated)
        lastPersistedAtMillis = System.currentTimeMillis()
        return removedCount
    }

    @Synchronized
    fun exportCsv(): String {
        ensureInitialized()
        val output = StringBuilder()
        output.appendCsvRow(CSV_HEADER)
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
                        ""
                    )
                )
            }
        }
        if (manualNrSelections.isNotEmpty()) {
            // Metadata rows span the full header width, with a marker in column 0 and the payload
            // in one column. For manual NR that is column 10, and all other cells are empty.
            val metadataRow = MutableList(CSV_HEADER.size) { "" }.also {
                it[0] = MANUAL_NR_METADATA_ROW
                it[MANUAL_NR_SELECTIONS_COLUMN] = manualNrSelections.toCsvValue()
            }
            output.appendCsvRow(metadataRow)
        }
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

    @Synchronized
    fun loadManualNrSelection(key: ManualNrSelectionKey): TaiwanNrProfile? {
        ensureInitialized()
        return manualNrSelections
            .firstOrNull { it.matches(key) }
            ?.profileToken
            ?.let { TaiwanNrBands.manualPrimaryProfile(key.carrier, it) }
    }

    @Synchronized
    fun saveManualNrSelection(key: ManualNrSelectionKey, profile: TaiwanNrProfile?) {
        ensureInitialized()
        // A null profile deletes the selection for this key. A non-null profile replaces it.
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
        if (updated == manualNrSelections) return
        manualNrSelections = updated
        // The station list is unchanged. The rewrite is triggered by the selection change alone.
        writeStations(_stations.value)
        lastPersistedAtMillis = System.currentTimeMillis()
    }

    private companion object {
        private const val PREFERENCES_NAME = "station_database"
        private const val PREFERENCES_KEY = "stations_v1"
        private const val LEGACY_MANUAL_NR_PREFERENCES = "manual_nr_selections"
        private const val MANUAL_NR_METADATA_ROW = "__manual_nr_selections__"
        private const val STATION_POSITION_METADATA_ROW = "__station_position_estimates__"
        private const val STATION_CONNECTION_HISTORY_METADATA_ROW =
            "__station_connection_history__"
        private const val HAS_ENDC_COLUMN = 9
        private const val MANUAL_NR_SELECTIONS_COLUMN = 10
        private const val STATION_POSITION_ESTIMATES_COLUMN = 12
        private const val STATION_CONNECTION_HISTORY_COLUMN = 13
        private const val LEGACY_MANUAL_NR_KEY_PREFIX = "nr_anchor:"
        private const val MAX_POSITION_ESTIMATES_PER_LOCATION = 6
        private const val MINUTE_MILLIS = 60_000L
        private const val REQUIRED_CONFLICT_SIGHTINGS = 3
        private const val REQUIRED_SERVING_PAIR_CONFIRMATIONS = 2
        /**
         * Column order must agree with HAS_ENDC_COLUMN (9), MANUAL_NR_SELECTIONS_COLUMN (10),
         * STATION_POSITION_ESTIMATES_COLUMN (12) and STATION_CONNECTION_HISTORY_COLUMN (13). New
         * columns go at the end so the shorter layouts below stay prefixes.
         */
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
        /**
         * The header has 14 columns, so these layouts have 13, 12, 11, 10 and 9 columns in turn.
         */
        private val LEGACY_CSV_HEADER = PREVIOUS_CSV_HEADER.dropLast(1)
        private val OLDER_LEGACY_CSV_HEADER = LEGACY_CSV_HEADER.dropLast(1)
        private val OLDEST_LEGACY_CSV_HEADER = OLDER_LEGACY_CSV_HEADER.dropLast(1)
        private val ANCIENT_LEGACY_CSV_HEADER = OLDEST_LEGACY_CSV_HEADER.dropLast(1)
        /**
         * Matches tokens such as "B3[1275]", capturing 3 and 1275.
         */
        private val BAND_PATTERN = Regex("B(\\d+)\\[(\\d+)]")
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
        /**
         * The upper bound is 2^28 − 1.
         */
        private val VALID_ECI_RANGE = 1L..268_435_455L
        /**
         * until excludes 65535 itself, so the largest accepted TAC is 65534.
         */
        private val VALID_TAC_RANGE = 0 until 65535
        private val VALID_ENB_RANGE = 1L..999_999L
        private val VALID_PCI_RANGE = 0..503
    }
}
