package tw.quaverio.telecom

class StationDatabaseRepository {
    /**
     * This holds the last serving site for each subscription id and decides whether a snapshot
     * counts as a new connection.
     */
    private val lastPrimaryConnectionSites: MutableMap<Int, ConnectionSiteKey> = mutableMapOf()

    private fun mergeNrSaSnapshot(
        databaseSnapshot: DatabaseSnapshot,
        observedMinuteMillis: Long,
        mutableStations: MutableMap<StationKey, StoredStation>,
    )
    {
        val snapshot = databaseSnapshot.snapshot
        // Snapshots from a nearby scan only are never merged.
        if (snapshot.isNearbyScanOnly)
        {
            return
        }
        val plmn = snapshot.plmn ?: return
        // The reported PLMN must belong to the snapshot's carrier.
        if (!snapshot.carrier.plmns.contains(plmn))
        {
            return
        }

        val primaryCell = nrSaPrimaryCell(snapshot) ?: return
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
                radioAccessTechnology = RadioAccessTechnology.NR_SA,
                plmn = plmn,
                tac = primaryIdentity.station.tac,
                enb = primaryIdentity.station.enb,
            )
        val primarySite =
            ConnectionSiteKey(
                radioAccessTechnology = RadioAccessTechnology.NR_SA,
                plmn = plmn,
                enb = primaryIdentity.station.enb,
            )
        // The site key leaves out the TAC, so a TAC change on the same enb does not count as a new
        // connection. Only the serving station's connectionCount is raised, and only when this
        // value is true.
        val siteChanged = primarySite != lastPrimaryConnectionSites[databaseSnapshot.subscriptionId]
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
                // The measured band profile wins. Failing that, the first positive reported band
                // is used, and a cell with neither is dropped.
                val bandNumber =
                    TaiwanNrBands.measuredProfile(snapshot.carrier, nr)?.bandNumber
                        ?: nr.reportedBands.firstOrNull { it > 0 }
                        ?: return@mapNotNull null
                Observation(
                    stationKey =
                        StationKey(
                            radioAccessTechnology = RadioAccessTechnology.NR_SA,
                            plmn = plmn,
                            tac = identity.station.tac,
                            enb = identity.station.enb,
                        ),
                    cell = identity.station.cell,
                    pci = nr.pci,
                    band =
                        StoredBand(
                            bandNumber = bandNumber,
                            channel = nr.nrarfcn,
                        ),
                    isPrimary = nr == primaryCell,
                )
            }
        if (observations.isEmpty())
        {
            return
        }

        // The last site is recorded only once the serving cell has produced an observation under
        // the serving station's key. Otherwise the method returns and leaves the stored site for
        // this subscription untouched.
        if (observations.none { it.isPrimary && it.stationKey == primaryStationKey })
        {
            return
        }
        lastPrimaryConnectionSites[databaseSnapshot.subscriptionId] = primarySite
        // Neighbouring stations are stored as well, but without any count increase.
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
                // If there is no serving cell, the stored PCI was not seen, and two or more PCIs
                // were observed, the cell is skipped. Its stored entry is kept unchanged.
                if (selectedPci == null)
                {
                    continue
                }
                // Stored bands carry over only when the PCI is unchanged. A new PCI starts the
                // band list from this snapshot alone.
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
                    radioAccessTechnology = RadioAccessTechnology.NR_SA,
                    plmn = stationKey.plmn,
                    tac = stationKey.tac,
                    enb = stationKey.enb,
                    connectionCount =
                        (existing?.connectionCount ?: 0) +
                            if (stationKey == primaryStationKey && siteChanged) 1 else 0,
                    firstConnectedAtMillis = existing?.firstConnectedAtMillis ?: observedMinuteMillis,
                    lastConnectedAtMillis =
                        existing?.let { previous ->
                            if (observedMinuteMillis - previous.lastConnectedAtMillis >= 60_000L)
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

        val activeCell = snapshot.wcdmaCells.firstOrNull { it.role == WcdmaCellRole.ACTIVE } ?: return
        val primary = WcdmaStationInfo.from(activeCell) ?: return
        val primaryStationKey =
            StationKey(
                radioAccessTechnology = RadioAccessTechnology.WCDMA,
                plmn = plmn,
                tac = primary.lac,
                enb = primary.rnc,
            )
        val primarySite =
            ConnectionSiteKey(
                radioAccessTechnology = RadioAccessTechnology.WCDMA,
                plmn = plmn,
                enb = primary.rnc,
            )
        val siteChanged = primarySite != lastPrimaryConnectionSites[databaseSnapshot.subscriptionId]
        // Unlike the NR SA path, the site is recorded before any observation is checked. It is
        // stored even when no WCDMA cell passes the filters below.
        lastPrimaryConnectionSites[databaseSnapshot.subscriptionId] = primarySite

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
                            radioAccessTechnology = RadioAccessTechnology.WCDMA,
                            plmn = plmn,
                            tac = identity.lac,
                            enb = identity.rnc,
                        ),
                    cid = identity.cid,
                    psc = psc,
                    band =
                        StoredBand(
                            bandNumber = band.band.removePrefix("B").toInt(),
                            channel = cell.raw.uarfcn,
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
                // The first observation's PSC always overwrites the stored one, and stored bands
                // are kept even when the PSC differs.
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
                    radioAccessTechnology = RadioAccessTechnology.WCDMA,
                    plmn = stationKey.plmn,
                    tac = stationKey.tac,
                    enb = stationKey.enb,
                    connectionCount =
                        (existing?.connectionCount ?: 0) +
                            if (stationKey == primaryStationKey && siteChanged) 1 else 0,
                    firstConnectedAtMillis = existing?.firstConnectedAtMillis ?: observedMinuteMillis,
                    lastConnectedAtMillis =
                        existing?.let { previous ->
                            if (observedMinuteMillis - previous.lastConnectedAtMillis >= 60_000L)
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

}
