/*
 * Turns LTE network snapshots paired with GPS samples into neighbor-cell signal readings and known
 * serving-cell positions. fromReplay sorts replay frames and location samples by time and matches
 * each frame to the nearest sample within three seconds. It records the frame's primary cell as a
 * known station cell, passes the frame to fromSnapshot for filtered neighbor readings, thins
 * repeated readings and grid-deduplicates the known cells. fromStoredStations builds the same
 * known-cell shape from stored stations, while classify, the thresholds and the distance helpers
 * work on single readings and coordinates.
 */
package tw.quaverio.telecom

import kotlin.math.cos
import kotlin.math.floor

object NeighborSignalEvidence {
    /**
     * These gate repeat readings of one neighbor in fromReplay: a new reading needs 8 s elapsed
     * plus 39 m of movement or a 3 dB RSRP change; 39 m is also the gridKey cell size.
     */
    private const val MIN_INTERVAL_MILLIS = 8_000L
    private const val MIN_MOVEMENT_METERS = 39.0
    private const val MIN_RSRP_CHANGE_DB = 3
    /**
     * Largest time gap allowed between a radio frame and the GPS sample it is paired with.
     */
    private const val MAX_GPS_RADIO_DELTA_MILLIS = 3_000L

    /** Coarse proximity hint derived from per-EARFCN RSRP thresholds. */
    fun classify(earfcn: Int, rsrp: Int): NeighborProximityHint = when {
        // RSRP must lie in -140..-44 dBm, since -43 itself is excluded. Example: EARFCN 1300 with
        // RSRP -81 meets -82, giving POSSIBLY_NEAR; -106 is at or below -105, giving POSSIBLY_FAR;
        // -90 falls between and stays UNKNOWN.
        earfcn < 0 || rsrp !in -140 until -43 -> NeighborProximityHint.UNKNOWN
        rsrp >= strongThreshold(earfcn) -> NeighborProximityHint.POSSIBLY_NEAR
        rsrp <= weakThreshold(earfcn) -> NeighborProximityHint.POSSIBLY_FAR
        else -> NeighborProximityHint.UNKNOWN
    }

    internal fun fromSnapshot(
        snapshot: NetworkSnapshot,
        subscriptionId: Int?,
        sample: LocationTrackSample
    ): List<NeighborSignalObservation> {
        // Only in-service LTE from a live connection with a fix of 30 m or better passes; a
        // missing accuracy counts as Float.MAX_VALUE and so fails.
        if (
            snapshot.rat != RadioAccessTechnology.LTE ||
            !snapshot.isInService ||
            snapshot.isNearbyScanOnly ||
            snapshot.isAirplaneModeOn ||
            (sample.accuracyMeters ?: Float.MAX_VALUE) > 30.0f
        ) {
            return emptyList()
        }
        // The PLMN must be five or six digits, otherwise no readings are produced.
        val plmn = snapshot.plmn?.takeIf { it.matches(Regex("""\d{5,6}""")) } ?: return emptyList()
        // Keeps only directly measured neighbors with in-range RSRP, a non-negative EARFCN and a
        // PCI in 0..503; the first cell seen for each EARFCN and PCI pair wins.
        return snapshot.cells
            .asSequence()
            .filter { it.role == CellRole.NEIGHBOR && !it.isInferred && !it.inferredPciFromHistory && !it.inferredPciFromPrimary }
            .mapNotNull { cell ->
                val rsrp = cell.raw.rsrp?.takeIf { it in -140 until -43 } ?: return@mapNotNull null
                val earfcn = cell.raw.earfcn.takeIf { it >= 0 } ?: return@mapNotNull null
                val pci = cell.raw.pci.takeIf { it in 0..503 } ?: return@mapNotNull null
                NeighborSignalObservation(
                    capturedAtMillis = sample.capturedAtMillis,
                    subscriptionId = subscriptionId,
                    plmn = plmn,
                    earfcn = earfcn,
                    pci = pci,
                    rsrp = rsrp,
                    latitude = sample.latitude,
                    longitude = sample.longitude,
                    accuracyMeters = sample.accuracyMeters ?: return@mapNotNull null
                )
            }
            .distinctBy { it.earfcn to it.pci }
            .toList()
    }

    internal fun fromReplay(
        frames: List<ReplayFrame>,
        mapSamples: List<LocationTrackSample>
    ): Pair<List<NeighborSignalObservation>, List<KnownStationCell>> {
        if (frames.isEmpty() || mapSamples.isEmpty()) return emptyList<NeighborSignalObservation>() to emptyList()
        // Sorting both lists lets gpsIndex only move forward while the frames are walked in time
        // order.
        val samples = mapSamples.sortedBy { it.capturedAtMillis }
        val neighbors = mutableListOf<NeighborSignalObservation>()
        val knownCells = mutableListOf<KnownStationCell>()
        var gpsIndex = 0
        val recordedByKey = mutableMapOf<Triple<String, Int, Int>, NeighborSignalObservation>()
        frames.sortedBy { it.capturedAtMillis }.forEach { frame ->
            while (gpsIndex + 1 < samples.size && samples[gpsIndex + 1].capturedAtMillis <= frame.capturedAtMillis) {
                gpsIndex += 1
            }
            // Picks between the sample at or before the frame and the next one, skipping a sample
            // whose subscription differs when both are set, and takes the closer in time. Example:
            // a frame at 10_000 with samples at 8_500 and 12_000 takes 8_500, which is 1_500 ms
            // away; if the closer one were over 3_000 ms away, the frame would be skipped.
            val sample = listOfNotNull(samples.getOrNull(gpsIndex), samples.getOrNull(gpsIndex + 1))
                .filter { it.subscriptionId == frame.subscriptionId || it.subscriptionId == null || frame.subscriptionId == null }
                .minByOrNull { kotlin.math.abs(it.capturedAtMillis - frame.capturedAtMillis) }
                ?.takeIf { kotlin.math.abs(it.capturedAtMillis - frame.capturedAtMillis) <= MAX_GPS_RADIO_DELTA_MILLIS }
                ?: return@forEach
            // A primary cell whose eNB identity is flagged as temporarily invalid yields no known
            // cell, but the frame's neighbors are still processed.
            val primary = frame.snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY }
                ?.takeUnless { frame.snapshot.isEnbIdentityTemporarilyInvalid }
            val identity = primary?.let { StationResolver.from(it, frame.snapshot.carrier) }
            val plmn = frame.snapshot.plmn
            if (identity != null && primary != null && primary.raw.pci in 0..503 && primary.raw.earfcn >= 0 && plmn?.matches(Regex("""\d{5,6}""")) == true) {
                knownCells += KnownStationCell(
                    plmn,
                    identity.enb,
                    primary.raw.earfcn,
                    primary.raw.pci,
                    frame.capturedAtMillis,
                    sample.latitude,
                    sample.longitude
                )
            }
            fromSnapshot(frame.snapshot, frame.subscriptionId, sample).forEach { item ->
                val key = Triple(item.plmn, item.earfcn, item.pci)
                val previous = recordedByKey[key]
                // A reading under an already recorded PLMN, EARFCN and PCI is kept only after 8 s
                // and with either 39 m of movement or a 3 dB RSRP change; a dropped reading leaves
                // the older one as the reference.
                val shouldRecord = previous == null || (
                    item.capturedAtMillis - previous.capturedAtMillis >= MIN_INTERVAL_MILLIS &&
                        (distanceMeters(item, previous) >= MIN_MOVEMENT_METERS || kotlin.math.abs(item.rsrp - previous.rsrp) >= MIN_RSRP_CHANGE_DB)
                )
                if (shouldRecord) {
                    neighbors += item
                    recordedByKey[key] = item
                }
            }
        }
        // Keep one known cell per identity and roughly 100 m grid square.
        val cellGrid = mutableSetOf<List<Any?>>()
        // Grid indices use 110,540 m per degree of latitude and 111,320 m times cos(latitude) per
        // degree of longitude, divided by 100 m; set.add returns false for a repeated key, so only
        // the first cell in each square is kept.
        val deduplicatedKnownCells = knownCells.mapNotNull { item ->
            val key = listOf(
                item.plmn,
                item.enb,
                item.earfcn,
                item.pci,
                floor(item.latitude!! * 110_540.0 / 100.0).toLong(),
                floor(item.longitude!! * 111_320.0 * cos(Math.toRadians(item.latitude!!)) / 100.0).toLong()
            )
            item.takeIf { cellGrid.add(key) }
        }
        return neighbors to deduplicatedKnownCells
    }

    /**
     * Emits one known cell per band of each cell of each LTE station, all sharing the station's
     * latest position estimate (or null coordinates when it has none) and its last-connected time.
     */
    fun fromStoredStations(stations: List<StoredStation>): List<KnownStationCell> = stations.asSequence()
        .filter { it.rat == RadioAccessTechnology.LTE }
        .flatMap { station ->
            station.cells.asSequence().flatMap { cell ->
                cell.bands.asSequence().map { band ->
                    val latest = station.positionEstimates.maxByOrNull { it.observedAtMillis }
                    KnownStationCell(
                        station.plmn,
                        station.enb,
                        band.earfcn,
                        cell.pci,
                        station.lastConnectedAtMillis,
                        latest?.latitude,
                        latest?.longitude
                    )
                }
            }
        }.toList()

    fun distanceMeters(first: NeighborSignalObservation, second: NeighborSignalObservation): Double =
        distanceMeters(first.latitude, first.longitude, second.latitude, second.longitude)

    /**
     * A flat-earth approximation meant for short distances: 0.001 degree of latitude comes to
     * about 110.5 m.
     */
    fun distanceMeters(firstLatitude: Double, firstLongitude: Double, secondLatitude: Double, secondLongitude: Double): Double {
        val averageLatitude = Math.toRadians((firstLatitude + secondLatitude) / 2.0)
        val metersNorth = (firstLatitude - secondLatitude) * 110_540.0
        val metersEast = (firstLongitude - secondLongitude) * 111_320.0 * cos(averageLatitude)
        return kotlin.math.hypot(metersNorth, metersEast)
    }

    /**
     * Snaps a reading onto a 39 m grid; floor keeps negative coordinates in the correct cell.
     */
    fun gridKey(observation: NeighborSignalObservation): Pair<Long, Long> {
        val metersNorth = observation.latitude * 110_540.0
        val metersEast = observation.longitude * 111_320.0 * cos(Math.toRadians(observation.latitude))
        return floor(metersNorth / MIN_MOVEMENT_METERS).toLong() to floor(metersEast / MIN_MOVEMENT_METERS).toLong()
    }

    /**
     * EARFCNs 3450..3799 and 9210..9659 use -80 and -103, a second group gets a weak cut-off of
     * -107, and all others use -82 and -105.
     */
    fun strongThreshold(earfcn: Int): Int = if (earfcn in 3_450..3_799 || earfcn in 9_210..9_659) -80 else -82
    fun weakThreshold(earfcn: Int): Int = when {
        earfcn in 3_450..3_799 || earfcn in 9_210..9_659 -> -103
        earfcn in 2_750..3_449 || earfcn in 37_750..38_249 || earfcn in 39_650..41_589 -> -107
        else -> -105
    }
}
