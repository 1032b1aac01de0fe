package tw.quaverio.telecom

import kotlinx.coroutines.flow.MutableStateFlow

class StationDatabaseRepository {
    private var lastPersistedAtMillis = 0L
    private val _stations = MutableStateFlow<List<StoredStation>>(emptyList())
    private val lastPrimaryConnectionSites = mutableMapOf<Int?, ConnectionSiteKey>()
    private val pendingPciConflicts = mutableMapOf<PendingCellKey, PendingPci>()
    private val servingPairConfirmations = mutableMapOf<Int?, DatabaseServingPairConfirmation>()

    /**
     * Synchronized because the merge reads and rewrites the station list and several
     * per-subscription maps, which must stay consistent across calls.
     */
    @Synchronized
    fun recordAll(snapshots: List<DatabaseSnapshot>, observedAtMillis: Long) {
        ensureInitialized()
        if (snapshots.isEmpty()) return
        // Each call to confirmServingPair advances that subscription's confirmation count, so
        // every snapshot in the batch counts as one sample and a snapshot can be dropped here even
        // though its cells are valid.
        val stableSnapshots = snapshots.filter(::confirmServingPair)
        if (stableSnapshots.isEmpty()) return
        // Round down to the start of the minute.
        val observedMinuteMillis = observedAtMillis / 60_000L * 60_000L
        val existing = _stations.value
        val mutableStations = existing
            .associateBy { StationKey(it.rat, it.plmn, it.tac, it.enb) }
            .toMutableMap()
        stableSnapshots.forEach { databaseSnapshot ->
            mergeSnapshot(databaseSnapshot, observedMinuteMillis, mutableStations)
        }
        val updated = mutableStations.values
            .sortedByDescending { it.firstConnectedAtMillis }
            .let(::propagateEndcMarkers)
        // Nothing is written when the merge changes no station, and the persisted time is left
        // unchanged.
        if (updated == existing) return
        _stations.value = updated
        writeStations(updated)
        lastPersistedAtMillis = observedAtMillis
    }

    private fun confirmServingPair(databaseSnapshot: DatabaseSnapshot): Boolean {
        val snapshot = databaseSnapshot.snapshot
        // WCDMA snapshots skip serving-pair confirmation and always pass this filter.
        if (snapshot.rat == RadioAccessTechnology.WCDMA) return true
        if (snapshot.rat == RadioAccessTechnology.NR_SA) {
            if (snapshot.isNearbyScanOnly) {
                servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
                return false
            }
            val primarySa = snapshot.nrSaPrimaryCell()
            // Connection status 1 marks the primary serving cell.
            val isSelectedPrimary = snapshot.isInService ||
                primarySa?.isRegistered == true ||
                primarySa?.connectionStatus == 1
            if (!isSelectedPrimary) {
                servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
                return false
            }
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
            // A PLMN outside the carrier's list rejects the sample but keeps the earlier
            // confirmation count.
            val serving = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return false
            val pair = DatabaseServingPair(
                rat = RadioAccessTechnology.NR_SA,
                plmn = serving,
                tac = identity.station.tac,
                enb = identity.station.enb,
                pci = identity.station.pci!!
            )
            val current = servingPairConfirmations[databaseSnapshot.subscriptionId]
            val nextConfirmation = if (current?.pair == pair) {
                current.copy(consecutiveSamples = current.consecutiveSamples + 1)
            } else {
                DatabaseServingPairConfirmation(pair = pair, consecutiveSamples = 1)
            }
            servingPairConfirmations[databaseSnapshot.subscriptionId] = nextConfirmation
            // Two consecutive identical samples confirm the serving pair.
            return nextConfirmation.consecutiveSamples >= 2
        }
        if (snapshot.isEnbIdentityTemporarilyInvalid) {
            servingPairConfirmations.remove(databaseSnapshot.subscriptionId)
            return false
        }
        val serving = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return false
        val primary = snapshot.cells.firstOrNull {
            it.role == CellRole.PRIMARY && !it.isInferred
        } ?: return false
        val station = StationResolver.from(primary, snapshot.carrier) ?: return false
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
        // Same rule as NR SA: a pair is accepted only from its second identical consecutive
        // sample, so the first sample after any change is always rejected.
        return nextConfirmation.consecutiveSamples >= 2
    }

    private fun mergeSnapshot(
        databaseSnapshot: DatabaseSnapshot,
        observedMinuteMillis: Long,
        mutableStations: MutableMap<StationKey, StoredStation>
    ) {
        val snapshot = databaseSnapshot.snapshot
        // This check also covers WCDMA and NR SA, which skip it during confirmation.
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
        val plmn = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return
        val primary = snapshot.cells.firstOrNull {
            it.role == CellRole.PRIMARY && !it.isInferred
        }
        val primaryStation = primary?.let { resolveStationContext(it, plmn, snapshot.carrier) }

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
                // Band labels such as "B3" become 3, and a label that is not numeric after the
                // prefix drops the cell.
                val band = cell.band?.lteBand
                    ?.removePrefix("B")
                    ?.toIntOrNull() ?: return@mapNotNull null
                // Serving cells other than the primary reuse the primary's station. When there is
                // no usable primary, they resolve to null and are dropped.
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
        val primaryObservation = observations.firstOrNull { it.isPrimary }
        val primaryStationKey = primaryObservation?.stationKey
        val primaryConnectionSite = primaryStationKey?.let {
            ConnectionSiteKey(
                rat = it.rat,
                plmn = it.plmn,
                enb = it.enb
            )
        }
        // The first primary seen for a subscription counts as a jump because nothing is recorded
        // for it yet. The site key has no TAC, so a TAC change on the same eNB is not a jump.
        val primaryConnectionJumped =
            primaryConnectionSite != null &&
                primaryConnectionSite != lastPrimaryConnectionSites[subscriptionId]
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
            byCell.forEach { (cell, cellObservations) ->
                val commonPci: Map<Int, List<Observation>> =
                    cellObservations.groupBy { it.pci }
                val existingCell = existingCells[cell]
                val pendingKey = PendingCellKey(stationKey, cell)
                // A cell not yet stored is added only when every observation of it agrees on one
                // PCI. Conflicting PCIs within one snapshot leave it unstored.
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
                    // Sightings count consecutive merges that report the same new PCI for this
                    // cell. Any other PCI restarts the count at 1. With stored PCI 100, sightings
                    // of 200, 200, 200 replace it on the third, while 200, 300 restarts at 1 for
                    // 300.
                    val sightings = if (previous?.pci == newPci.first) {
                        previous.sightings + 1
                    } else {
                        1
                    }
                    // A changed PCI replaces the stored one after three consecutive sightings.
                    if (sightings >= 3) {
                        // The replacement keeps only the bands seen with the new PCI and discards
                        // the old PCI's bands.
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
                    // No single PCI to follow, so any pending replacement count is dropped.
                    pendingPciConflicts.remove(pendingKey)
                }
            }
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
                    if (observedMinuteMillis - previous >= 60_000L) {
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
                        current = current?.connectionHistory.orEmpty(),
                        incoming = listOf(
                            StoredStationConnection(
                                connectedAtMillis = observedMinuteMillis,
                                cell = primaryObservation.cell,
                                pci = primaryObservation.pci,
                                band = primaryObservation.band
                            )
                        )
                    )
                } else {
                    current?.connectionHistory.orEmpty()
                }
            )
        }
    }

    private fun resolveStationContext(
        cell: DisplayCell,
        plmn: String,
        carrier: Carrier
    ): StationContext? {
        val raw = cell.raw
        // The key uses the raw TAC checked here, not the TAC from the resolver.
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
}
