/*
 * Estimates mobile base-station (eNB) positions from GPS-tagged serving-cell samples that carry a
 * timing advance (TA) and sometimes an auxiliary RSRP, optionally helped by neighbour-cell RSRP
 * readings. estimate cleans the samples and groups them per PLMN and eNB. estimateEnb then splits
 * each group into up to four physical locations through trySplit, and estimateSite solves each
 * location in a local east/north metre frame centred on the samples' mean. Candidate points come
 * from TA rings, travel headings and ring intersections; they are refined by weighted Gauss-Newton
 * steps, filtered by TA coverage and sector consistency, and ranked by summed penalty scores. The
 * object keeps no mutable state, so each call depends only on its arguments.
 */
package tw.quaverio.telecom

import androidx.annotation.VisibleForTesting
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object StationPositionEstimator {
    /**
     * Caps for the single estimate from the TA-consensus fallback in estimateEnb: confidence is
     * lowered to at most 0.32 and uncertainty raised to at least 110 m.
     */
    private const val CONSENSUS_FALLBACK_MAX_CONFIDENCE = 0.32f
    private const val CONSENSUS_FALLBACK_MIN_UNCERTAINTY_METERS = 110.0f
    private const val CONSENSUS_SEED_BEARING_STEP_DEGREES = 30
    const val CURRENT_SOLVER_REVISION = 4
    private const val DIRECTIONAL_CANDIDATE_STEP_DEGREES = 15
    private const val DOMINANT_PCI_COMPONENT_RATIO = 1.5
    /**
     * Side length of the square cells that group samples into independent evidence in
     * isStoredCoordinateSupportedByTaHistory, representativeObservations, independentSupport and
     * independentCellCount.
     */
    private const val EVIDENCE_GRID_METERS = 39.0
    private const val FAR_LOCATION_SEPARATION_METERS = 600.0
    private const val FAST_STALE_TA_SPEED_KMH = 20.0f
    private const val GPS_BOUNCE_JUMP_METERS = 42.0
    private const val GPS_BOUNCE_RETURN_METERS = 24.0
    private const val HARD_NEARBY_SEED_BEARING_STEP_DEGREES = 15
    private const val HINTED_LOCATION_SEPARATION_METERS = 140.0
    private const val HINTED_SPLIT_FIT_RATIO = 0.78
    private const val HINTED_SPLIT_IMPROVEMENT_METERS = 25.0
    /**
     * Captures more than five minutes apart start a new epoch in latestContinuousObservationEpoch.
     */
    private const val LATEST_EPOCH_GAP_MILLIS = 300_000L
    private const val MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES = 30.0
    private const val MAX_CONSENSUS_FALLBACK_MODELS = 12
    private const val MAX_CONSENSUS_MODELS_PER_SPLIT = 8
    private const val MAX_CONSENSUS_SEED_OBSERVATIONS = 24
    private const val MAX_CONSENSUS_SUPPORT_PER_PCI = 2.6
    private const val MAX_DIRECTIONAL_CANDIDATE_SEEDS = 8
    /**
     * TA values 0..25 are usable as ring constraints; larger values are filtered out and the
     * missing value −1 is handled separately.
     */
    private const val MAX_ESTIMATION_TIMING_ADVANCE = 25
    private const val MAX_FAST_STALE_RSRP_ACCURACY_METERS = 30.0f
    private const val MAX_GPS_BOUNCE_WINDOW_MILLIS = 20_000L
    private const val MAX_INTERSECTION_SEED_OBSERVATIONS = 24
    private const val MAX_NEIGHBOR_ANCHOR_DISTANCE_METERS = 1200.0
    private const val MAX_NEIGHBOR_GPS_ACCURACY_METERS = 12.0f
    private const val MAX_NEIGHBOR_POINTS_PER_CELL = 18
    private const val MAX_NEIGHBOR_STRONG_SCORE_PER_CELL = 1.2
    private const val MAX_NEIGHBOR_TOTAL_SCORE = 5.0
    private const val MAX_NEIGHBOR_TREND_SCORE_PER_CELL = 2.0
    private const val MAX_NEIGHBOR_WEAK_SCORE_PER_CELL = 2.2
    private const val MAX_PCI_CLUSTER_SPAN = 36
    private const val MAX_PCI_HALF_WIDTH_DEGREES = 105.0
    private const val MAX_PCI_OVERLAP_PENALTY = 45.0
    private const val MAX_PCI_TIE_BREAK_PENALTY = 2.5
    /**
     * splitPhysicalLocations stops once an eNB has this many groups.
     */
    private const val MAX_PHYSICAL_LOCATIONS_PER_ENB = 4
    /**
     * Above this count, representativeObservations thins a site's samples.
     */
    private const val MAX_REPRESENTATIVE_OBSERVATIONS_PER_SITE = 120
    private const val MAX_RSRP_ASSIST_ACCURACY_METERS = 12.0f
    private const val MAX_RSRP_PAIRWISE_PENALTY = 1.2
    private const val MAX_SPLIT_SITE_FIT_ERROR_METERS = 160.0
    private const val MAX_STATIONARY_SPEED_KMH = 3.0f
    /**
     * Metres per degree used to place samples on evidence grids; longitude is additionally scaled
     * by the cosine of latitude.
     */
    private const val METERS_PER_DEGREE = 110_540.0
    private const val MIN_EVIDENCED_LOCATION_SEPARATION_METERS = 180.0
    private const val MIN_FAST_STALE_RSRP_DBM = -120
    private const val MIN_GPS_SIGMA_METERS = 10.0
    private const val MIN_NEIGHBOR_TREND_DB = 5
    private const val MIN_NEIGHBOR_TREND_SPACING_METERS = 60.0
    private const val MIN_PCIS_FOR_CLUSTER_HINT = 4
    private const val MIN_PCIS_PER_CLUSTER = 2
    private const val MIN_PCI_CLUSTER_GAP = 60
    private const val MIN_PCI_HALF_WIDTH_DEGREES = 60.0
    private const val MIN_PCI_INTERVAL_SUPPORT = 0.8
    private const val MIN_PUBLISHED_TA_COVERAGE = 0.78
    private const val MIN_RSRP_ASSIST_DBM = -85
    private const val MIN_RSRP_RELATIVE_DELTA_DB = 3.0
    private const val MIN_SPLIT_IMPROVEMENT_METERS = 40.0
    private const val MIN_WEAK_RSRP_EXCLUSION_CELLS = 2
    private const val MISSING_TIMING_ADVANCE = -1
    private const val MULTI_SITE_CELL_HINT_MINIMUM = 5
    private const val NEIGHBOR_GROUP_MARGIN_METERS = 200.0
    private const val NEIGHBOR_IDENTITY_MARGIN_METERS = 300.0
    private const val NEIGHBOR_STRONG_SOFT_RADIUS_METERS = 220.0
    private const val NEIGHBOR_TREND_SLACK_METERS = 45.0
    private const val NEIGHBOR_WEAK_SOFT_RADIUS_METERS = 140.0
    /**
     * PCIs 0..503 are treated as points on a circle, so the gap from 503 back to 0 is 1.
     */
    private const val PCI_NAMESPACE_SIZE = 504
    private const val RSRP_NEARBY_RANGE_SLACK_METERS = 39.0
    private const val SAME_PCI_COMPONENT_MARGIN_METERS = 120.0
    private const val STALE_TA_GRACE_MILLIS = 12_000L
    private const val STALE_TA_MAX_WEIGHT_MILLIS = 60_000L
    /**
     * With zero tolerance, a TA-consensus candidate counts a sample as support only when its
     * distance lies inside the sample's TA band.
     */
    private const val TA_CONSENSUS_TOLERANCE_METERS = 0.0
    private const val TA_GEOMETRY_EPSILON_METERS = 1.0
    /**
     * The outer TA radius is 1.85 times the inner one, e.g. TA 2 spans 156 m to 288.6 m.
     */
    private const val TA_MAX_DISTANCE_MULTIPLIER = 1.85
    private const val TA_METERS = 78.0
    private const val ULTRA_STRONG_RSRP_RADIUS_METERS = 39.0
    private const val VERY_WEAK_RSRP_EXCLUSION_DBM = -98
    private const val VERY_WEAK_RSRP_MINIMUM_DISTANCE_METERS = 312.0
    private const val WEAK_RSRP_DISTANCE_TOLERANCE_METERS = 39.0
    private const val WEAK_RSRP_EXCLUSION_DBM = -92

    /**
     * Runs the whole pipeline for each eNB and returns every estimate, ordered by the capture time
     * of each estimate's latest observation, newest first.
     */
    internal fun estimate(
        observations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation> = emptyList(),
        knownCells: List<KnownStationCell> = emptyList(),
    ): List<StationPositionEstimate> =
        discardTransientGpsBounces(observations)
            .filter {
                // A TA counts as published when it lies in 0..25; samples without one (−1) survive
                // only with ultra-strong RSRP from a fix of 12 m or better.
                val hasPublishedTiming = it.timingAdvance in (0..MAX_ESTIMATION_TIMING_ADVANCE)
                // A missing accuracy passes the 30 m filter because it defaults to 0 here, while
                // observationEvidenceWeight later treats it as 25 m.
                val hasUltraStrongAnonymousRsrp = it.timingAdvance == MISSING_TIMING_ADVANCE && isUltraStrongRsrp(it)
                (hasPublishedTiming || hasUltraStrongAnonymousRsrp) &&
                    it.pci in 0..503 &&
                    it.enb > 0 &&
                    (it.accuracyMeters ?: 0f) <= 30f
            }
            .groupBy { it.plmn to it.enb }
            .flatMap { (siteKey, values) ->
                val plmn = siteKey.first
                // Sites are keyed by PLMN and eNB together, so the same eNB id under two PLMNs is
                // solved separately.
                val enb = siteKey.second
                // Neighbour readings are matched once per site and reused by both the full solve
                // and the recent-epoch solve.
                val matchedNeighbors = matchNeighborSignals(plmn, enb, values, neighborSignals, knownCells)
                // The full solve runs on all filtered samples after same-PCI contradictions are
                // removed and the set is thinned to at most 120 representatives.
                val fullEstimates = estimateEnb(
                    plmn = plmn,
                    enb = enb,
                    observations = representativeObservations(
                        isolateContradictorySamePciComponents(values),
                    ),
                    neighborSignals = matchedNeighbors,
                )
                // values are not time-sorted here, so the newest PCI is found by maximum capture
                // time.
                val newestPci = values.maxByOrNull { it.capturedAtMillis }?.pci
                // When the newest PCI appears in no estimate, re-solve on the latest continuous epoch.
                val recentEstimates = if (
                    newestPci != null &&
                    fullEstimates.none { estimate ->
                        estimate.highlightedPci == newestPci ||
                            estimate.sectors.any { it.pci == newestPci }
                    }
                ) {
                    val recentObservations = latestContinuousObservationEpoch(values)
                    // A single recent sample cannot fix a position, so the recent solve needs at
                    // least two.
                    if (recentObservations.size >= 2) {
                        estimateEnb(
                            plmn = plmn,
                            enb = enb,
                            observations = representativeObservations(
                                isolateContradictorySamePciComponents(recentObservations),
                            ),
                            neighborSignals = matchedNeighbors,
                        )
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
                // Both lists are kept, so one eNB can yield estimates from its full history and
                // from its latest epoch, each numbered from locationId 1.
                fullEstimates + recentEstimates
            }
            .sortedByDescending { it.latestObservation.capturedAtMillis }
            .toList()

    /**
     * Returns the newest run of samples in which consecutive captures are at most five minutes
     * apart.
     */
    private fun latestContinuousObservationEpoch(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        // Zero or one sample is already its own epoch.
        if (observations.size < 2) return observations
        val sorted = observations.sortedBy { it.capturedAtMillis }
        // Walks back from the newest sample while each gap to its predecessor stays within the
        // limit; e.g. captures at 0, 10, 12 and 15 minutes stop at the 10-minute sample and return
        // the last three.
        var start = sorted.lastIndex
        while (start > 0 &&
            sorted[start].capturedAtMillis - sorted[start - 1].capturedAtMillis <=
            LATEST_EPOCH_GAP_MILLIS
        ) {
            start -= 1
        }
        return sorted.subList(start, sorted.size)
    }

    /**
     * Keeps only the neighbour readings attributable to this eNB. A reading's EARFCN and PCI must
     * match a known cell of this eNB within 1200 m, and no other eNB's matching cell may lie
     * within 300 m beyond that distance.
     */
    private fun matchNeighborSignals(
        plmn: String?,
        enb: Long,
        servingObservations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation>,
        knownCells: List<KnownStationCell>,
    ): List<NeighborSignalObservation> {
        // Without a PLMN or any readings there is nothing to attribute.
        if (plmn == null || neighborSignals.isEmpty()) return emptyList()
        // The serving samples also act as known cells, so this eNB has a position for every
        // EARFCN/PCI it was seen on.
        val known = (
            knownCells + servingObservations.map {
                KnownStationCell(
                    plmn = it.plmn.orEmpty(),
                    enb = it.enb,
                    earfcn = it.earfcn,
                    pci = it.pci,
                    capturedAtMillis = it.capturedAtMillis,
                    latitude = it.latitude,
                    longitude = it.longitude,
                )
            }
            ).filter {
                // Cells from another PLMN or without coordinates cannot anchor a reading; the
                // later non-null assertions on coordinates rely on this filter.
                it.plmn == plmn &&
                    it.latitude != null &&
                    it.longitude != null
            }.groupBy { it.earfcn to it.pci }

        return neighborSignals.mapNotNull { signal ->
            if (signal.plmn != plmn) return@mapNotNull null
            val candidates = known[signal.earfcn to signal.pci].orEmpty()
            // For every eNB sharing the reading's EARFCN and PCI, the nearest of its known
            // positions gives that eNB's distance.
            val distanceByEnb = candidates.groupBy { it.enb }.mapValues { (_, values) ->
                values.minOf {
                    NeighborSignalEvidence.distanceMeters(
                        signal.latitude,
                        signal.longitude,
                        it.latitude!!,
                        it.longitude!!,
                    )
                }
            }
            // Readings whose EARFCN/PCI never matched this eNB are dropped.
            val selectedDistance = distanceByEnb[enb] ?: return@mapNotNull null
            // Example: this eNB's cell at 400 m and another eNB's at 650 m drops the reading,
            // since 650 is within 400 + 300; at 750 m it would be kept.
            if (selectedDistance <= MAX_NEIGHBOR_ANCHOR_DISTANCE_METERS &&
                distanceByEnb.none { (candidateEnb, distance) ->
                    candidateEnb != enb &&
                        distance <= selectedDistance + NEIGHBOR_IDENTITY_MARGIN_METERS
                }
            ) {
                signal
            } else {
                null
            }
        }
    }

    /**
     * Assigns neighbour readings to one physical group. The group's nearest sample must be within
     * 1200 m and every other group must be more than 200 m farther away, so readings near two
     * groups go to neither.
     */
    private fun neighborsForGroup(
        group: List<StationEstimationObservation>,
        allGroups: List<List<StationEstimationObservation>>,
        neighbors: List<NeighborSignalObservation>,
    ): List<NeighborSignalObservation> =
        neighbors.filter { neighbor ->
            val ownerDistance = distanceToGroup(neighbor, group)
            // Groups are compared by identity, so only the group itself is skipped; with a single
            // group only the 1200 m rule applies.
            ownerDistance <= MAX_NEIGHBOR_ANCHOR_DISTANCE_METERS &&
                allGroups.none { other ->
                    other !== group &&
                        distanceToGroup(neighbor, other) <=
                        ownerDistance + NEIGHBOR_GROUP_MARGIN_METERS
                }
        }

    /**
     * An empty group yields infinity, which fails every distance test.
     */
    private fun distanceToGroup(
        neighbor: NeighborSignalObservation,
        group: List<StationEstimationObservation>,
    ): Double =
        group.minOfOrNull {
            NeighborSignalEvidence.distanceMeters(
                neighbor.latitude,
                neighbor.longitude,
                it.latitude,
                it.longitude,
            )
        } ?: Double.POSITIVE_INFINITY

    /**
     * Decides whether a stored site coordinate agrees with the fresh TA history of the given PLMN,
     * eNB and PCIs. With too little evidence it answers true, and any hard-nearby sample the
     * coordinate misses makes it answer false. Otherwise the coordinate must satisfy samples
     * carrying at least 78 % of the grid-cell evidence weight.
     */
    fun isStoredCoordinateSupportedByTaHistory(
        latitude: Double,
        longitude: Double,
        plmn: String,
        enb: Long,
        knownPcis: Set<Int>,
        observations: List<StationEstimationObservation>,
    ): Boolean {
        val relevant = observations.asSequence()
            .filter { observation ->
                observation.isTimingAdvanceFresh &&
                    observation.timingAdvance in 0..MAX_ESTIMATION_TIMING_ADVANCE &&
                    observation.plmn == plmn &&
                    observation.enb == enb &&
                    observation.pci in knownPcis
            }
            .toList()
        // Fewer than two usable samples cannot contradict the coordinate.
        if (relevant.size < 2) return true

        // Bucket samples into roughly 39 m grid cells per PCI.
        val clusters = relevant.groupBy { observation ->
            val localNorth = observation.latitude * METERS_PER_DEGREE
            val localEast = observation.longitude * METERS_PER_DEGREE *
                kotlin.math.cos(Math.toRadians(observation.latitude))
            Triple(
                kotlin.math.round(localNorth / EVIDENCE_GRID_METERS).toLong(),
                kotlin.math.round(localEast / EVIDENCE_GRID_METERS).toLong(),
                observation.pci,
            )
        }.values
        // All samples in one cell and PCI are a single piece of evidence, which is not enough to
        // judge.
        if (clusters.size < 2) return true
        // Hard-nearby samples are the strongest evidence, so any one whose TA band the coordinate
        // misses vetoes it.
        val hardContradictionExists = relevant.any { observation ->
            isHardNearbyObservation(observation) &&
                !storedCoordinateSupports(latitude, longitude, observation)
        }
        if (hardContradictionExists) return false

        // Each cluster adds its strongest weight to the total, and its strongest supporting
        // weight, or 0, to the supported sum.
        val total = clusters.sumOf { cluster -> cluster.maxOf(::observationEvidenceWeight) }
        val supported = clusters.sumOf { cluster ->
            cluster
                .filter { observation -> storedCoordinateSupports(latitude, longitude, observation) }
                .maxOfOrNull(::observationEvidenceWeight) ?: 0.0
        }
        // Example: cluster weights 1.0, 1.0 and 0.42 with the first two supported give 2.0 ≥ 2.42
        // × 0.78 = 1.89, so the coordinate is accepted.
        return supported >= total * 0.78
    }

    /**
     * The coordinate supports a sample when its distance lies within the sample's TA band widened
     * by 1 m on both sides; e.g. TA 1 accepts 77 m to 145.3 m.
     */
    private fun storedCoordinateSupports(
        latitude: Double,
        longitude: Double,
        observation: StationEstimationObservation,
    ): Boolean {
        val timingRange = timingAdvanceRange(observation)
        val distance = approximateDistanceMeters(
            latitude,
            longitude,
            observation.latitude,
            observation.longitude,
        )
        return distance >= timingRange.minimumMeters - TA_GEOMETRY_EPSILON_METERS && distance <= timingRange.maximumMeters + TA_GEOMETRY_EPSILON_METERS
    }

    /**
     * Solves one eNB: splits its samples into physical locations, solves each with the neighbour
     * readings assigned to it, and renumbers the sites that got a position. If none did,
     * TA-consensus models with samples in at least two grid cells are tried instead.
     */
    private fun estimateEnb(
        plmn: String?,
        enb: Long,
        observations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation> = emptyList(),
    ): List<StationPositionEstimate> {
        val groups = splitPhysicalLocations(observations)
        val preciseSites = groups
            .map { group ->
                estimateSite(
                    StationEstimateKey(plmn, enb, locationId = 0),
                    group,
                    neighborSignals = neighborsForGroup(group, groups, neighborSignals),
                )
            }
            .filter { estimate -> estimate.hasPosition }
            .sortedWith(
                compareBy(
                    { estimate: StationPositionEstimate -> estimate.latitude ?: Double.MAX_VALUE },
                    { estimate: StationPositionEstimate -> estimate.longitude ?: Double.MAX_VALUE },
                ),
            )
            .mapIndexed { index, estimate ->
                estimate.copy(key = StationEstimateKey(plmn, enb, locationId = index + 1))
            }
        // Sorting by latitude, then longitude, makes the locationId numbering 1..n depend only on site
        // positions.
        if (preciseSites.isNotEmpty()) return preciseSites

        // No physical site resolved; fall back to the first TA consensus model that yields a position.
        val geometrySample = taConsensusModels(observations)
            .asSequence()
            .filter { model -> hasIndependentSpatialEvidence(model.observations) }
            .sortedByDescending { model -> model.support }
            .distinctBy { model -> model.observations.map { it.capturedAtMillis }.sorted() }
            .take(MAX_CONSENSUS_FALLBACK_MODELS)
            .map { model ->
                estimateSite(
                    StationEstimateKey(plmn, enb, locationId = 1),
                    representativeObservations(model.observations),
                    neighborSignals = neighborsForGroup(
                        group = model.observations,
                        allGroups = listOf(model.observations),
                        neighbors = neighborSignals,
                    ),
                )
            }
            .firstOrNull { it.hasPosition }
            ?.let { estimate ->
                estimate.copy(
                    uncertaintyMeters = maxOf(estimate.uncertaintyMeters ?: CONSENSUS_FALLBACK_MIN_UNCERTAINTY_METERS, CONSENSUS_FALLBACK_MIN_UNCERTAINTY_METERS),
                    confidenceWeight = minOf(estimate.confidenceWeight, CONSENSUS_FALLBACK_MAX_CONFIDENCE),
                )
            }
        // The fallback sequence is lazy. Models are ranked by support, models with identical
        // capture-time sets count once, at most twelve are tried, and estimateSite stops at the
        // first one with a position. That estimate's uncertainty becomes at least 110 m, also when
        // it had none, and its confidence at most 0.32. Without such a model the eNB yields no
        // estimate.
        return geometrySample?.let { listOf(it) }.orEmpty()
    }

    /**
     * Limits a site's input to at most 120 samples, always returned in capture-time order.
     */
    private fun representativeObservations(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        val sorted = observations.sortedBy { it.capturedAtMillis }
        if (sorted.size <= MAX_REPRESENTATIVE_OBSERVATIONS_PER_SITE) return sorted

        // Keep the strongest sample per grid cell, PCI, TA and bearing sector.
        val spatialBuckets = sorted
            .groupBy { observation ->
                val localNorth = observation.latitude * METERS_PER_DEGREE
                val localEast = observation.longitude * METERS_PER_DEGREE *
                    kotlin.math.cos(Math.toRadians(observation.latitude))
                // Heading sectors are 45 degrees wide, e.g. bearing 100 falls in sector 2, and
                // samples without a bearing share sector −1; ties in weight keep the newer sample.
                EvidenceCellKey(
                    latitudeCell = kotlin.math.floor(localNorth / EVIDENCE_GRID_METERS).toLong(),
                    longitudeCell = kotlin.math.floor(localEast / EVIDENCE_GRID_METERS).toLong(),
                    pci = observation.pci,
                    timingAdvance = observation.timingAdvance,
                    headingCell = observation.bearingDegrees?.let { bearing -> (bearing / 45f).toInt() } ?: -1,
                )
            }
            .values
            .map { bucket ->
                bucket.maxWithOrNull(
                    compareBy<StationEstimationObservation> { observation -> observationEvidenceWeight(observation) }
                        .thenBy { observation -> observation.capturedAtMillis },
                )!!
            }
            .toMutableList()

        // The newest sample is added back when its capture time is not represented, so thinning
        // cannot lose the latest state that estimateSite reads from the last sample.
        sorted.lastOrNull()?.let { latest ->
            if (spatialBuckets.none { it.capturedAtMillis == latest.capturedAtMillis }) {
                spatialBuckets += latest
            }
        }
        if (spatialBuckets.size <= MAX_REPRESENTATIVE_OBSERVATIONS_PER_SITE) {
            return spatialBuckets.sortedBy { it.capturedAtMillis }
        }

        // If buckets still exceed 120, the best sample of each PCI is taken first so that no PCI
        // disappears, and the highest-weight buckets fill the rest.
        val independentChoices = spatialBuckets
            .groupBy { it.pci }
            .mapNotNull { (_, bucket) -> bucket.maxByOrNull(::observationEvidenceWeight) }
        val remainingBudget = spatialBuckets
            .sortedByDescending { observationEvidenceWeight(it) }
        // Duplicates are removed by capture time, keeping the PCI representatives ahead of the
        // weight-ranked fill before the 120 cut.
        return (independentChoices + remainingBudget)
            .distinctBy { it.capturedAtMillis }
            .take(MAX_REPRESENTATIVE_OBSERVATIONS_PER_SITE)
            .sortedBy { it.capturedAtMillis }
    }

    /**
     * Per PCI, finds spatially separate clusters of fresh TA samples that one site position could
     * not explain together. When one cluster clearly dominates, the fresh samples outside it are
     * removed. Other PCIs, stale samples and PCIs without a clear winner pass through unchanged,
     * and the output is grouped by PCI rather than by time.
     */
    private fun isolateContradictorySamePciComponents(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        val result = mutableListOf<StationEstimationObservation>()
        observations.groupBy { it.pci }.values.forEach { group ->
            val freshGroup = group.filter { it.isTimingAdvanceFresh && it.timingAdvance in 0..MAX_ESTIMATION_TIMING_ADVANCE }
            // Fewer than four fresh samples are too few to judge a contradiction, so the whole PCI
            // group is kept.
            if (freshGroup.size < 4) {
                result += group
                return@forEach
            }

            // Split the fresh samples into spatially connected components.
            val components = mutableListOf<List<StationEstimationObservation>>()
            // Breadth-first flood fill: each sample taken from remaining joins the component of
            // the first sample that reaches it, so components are disjoint and cover every fresh
            // sample.
            val remaining = freshGroup.toMutableSet()
            while (remaining.isNotEmpty()) {
                val start = remaining.first()
                remaining.remove(start)
                val component = mutableListOf(start)
                val pending = ArrayDeque<StationEstimationObservation>().apply { add(start) }
                while (pending.isNotEmpty()) {
                    val current = pending.removeFirst()
                    // Two samples link when their distance is at most the widest gap one site
                    // could explain; the flood fill makes linking transitive.
                    val connected = remaining.filter { candidate ->
                        approximateDistanceMeters(
                            current.latitude,
                            current.longitude,
                            candidate.latitude,
                            candidate.longitude,
                        ) <= samePciMaximumSeparationMeters(current, candidate)
                    }
                    connected.forEach { candidate ->
                        remaining.remove(candidate)
                        component += candidate
                        pending.add(candidate)
                    }
                }
                components += component
            }

            // A single component means every fresh sample is mutually consistent.
            if (components.size < 2) {
                result += group
                return@forEach
            }

            val ranked = components.sortedByDescending { component ->
                independentSupport(component)
            }
            val primary = ranked.first()
            val secondary = ranked.getOrNull(1)
            val primarySupport = independentSupport(primary)
            val secondarySupport = secondary?.let(::independentSupport) ?: 0.0
            // The primary must cover at least two independent cells and carry at least 1.5 times
            // the runner-up's support; e.g. 3.0 against 1.8 qualifies (3.0 ≥ 2.7), while 2.5
            // against 1.8 does not, and the PCI is kept whole.
            val contradictionExists = secondary != null &&
                independentCellCount(primary) >= 2 &&
                !(primarySupport < secondarySupport * DOMINANT_PCI_COMPONENT_RATIO)

            if (contradictionExists) {
                // Drop fresh samples outside the dominant component.
                val primaryFingerprints = primary.toSet()
                // Only fresh samples are removed; stale samples of this PCI stay wherever they
                // lie.
                result += group.filterNot { observation ->
                    observation !in primaryFingerprints && observation.isTimingAdvanceFresh
                }
            } else {
                result += group
            }
        }
        return result
    }

    /**
     * Ranks same-PCI components, so the PCI is left out of the key. Example: three samples in one
     * cell with TA 2 and weights 1.0, 0.42 and 0.42 add 1.0, while two samples in different cells
     * add both weights.
     */
    private fun independentSupport(
        observations: List<StationEstimationObservation>
    ): Double {
        // Observations sharing a ~39 m grid cell and TA count once, with their strongest weight.
        return observations.groupBy { observation ->
            val latitudeBucket = floor(observation.latitude * METERS_PER_DEGREE / EVIDENCE_GRID_METERS).toLong()
            val longitudeBucket = floor(
                observation.longitude * METERS_PER_DEGREE * cos(Math.toRadians(observation.latitude)) / EVIDENCE_GRID_METERS
            ).toLong()
            "$latitudeBucket:$longitudeBucket:${observation.timingAdvance}"
        }.values.sumOf { group -> group.maxOf(::observationEvidenceWeight).toDouble() }
    }

    /**
     * Counts the distinct cell and TA keys, built the same way as in independentSupport.
     */
    private fun independentCellCount(
        observations: List<StationEstimationObservation>
    ): Int = observations.map { observation ->
        val latitudeBucket = floor(observation.latitude * METERS_PER_DEGREE / EVIDENCE_GRID_METERS).toLong()
        val longitudeBucket = floor(
            observation.longitude * METERS_PER_DEGREE * cos(Math.toRadians(observation.latitude)) / EVIDENCE_GRID_METERS
        ).toLong()
        "$latitudeBucket:$longitudeBucket:${observation.timingAdvance}"
    }.distinct().size

    /**
     * Example: TA 2 and TA 3 with accuracies of 10 m and unknown (25 m) give 288.6 + 432.9 + 35 +
     * 120 = 876.5 m; TA 0 contributes 78 m and a negative TA nothing.
     */
    private fun samePciMaximumSeparationMeters(
        first: StationEstimationObservation,
        second: StationEstimationObservation
    ): Double {
        val localizationError =
            (first.accuracyMeters ?: 25f).toDouble() + (second.accuracyMeters ?: 25f).toDouble()
        // Widest gap two observations of one site can show: both TA ranges,
        // both location errors and a fixed model allowance.
        val modelAllowance = SAME_PCI_COMPONENT_MARGIN_METERS
        return timingAdvanceUpperBoundMeters(first.timingAdvance) +
            timingAdvanceUpperBoundMeters(second.timingAdvance) +
            localizationError +
            modelAllowance
    }

    /**
     * Splits greedily, starting from one group. Each round tries trySplit on every current group
     * and replaces the group with the largest improvement by its two halves, which are appended at
     * the end. It stops at four groups or when no group splits.
     */
    private fun splitPhysicalLocations(
        observations: List<StationEstimationObservation>
    ): List<List<StationEstimationObservation>> {
        val groups = mutableListOf(observations)
        while (groups.size < MAX_PHYSICAL_LOCATIONS_PER_ENB) {
            // Replace the group whose best split gains the most by its two parts.
            val best = groups.mapIndexedNotNull { index, group ->
                trySplit(group)?.let { candidate -> index to candidate }
            }.maxByOrNull { it.second.improvement } ?: break
            groups.removeAt(best.first)
            groups += best.second.groups
        }
        return groups
    }

    /**
     * Looks for the best two-way partition of samples that may come from two physical sites
     * sharing one eNB id. Candidates come from PCI clusters, high cell ids, TA-consensus models
     * and pairwise seed positions. Each is made PCI-disjoint and must pass one of three acceptance
     * rules; the accepted candidate with the largest improvement wins, and null means no split.
     */
    private fun trySplit(
        observations: List<StationEstimationObservation>
    ): LocationSplit? {
        // Below four samples a split cannot leave two samples on each side.
        if (observations.size < 4) return null
        // The baseline solve skips the TA-coverage requirement so a mixed set can still get a
        // position; its mean distance outside TA bands is what a split must beat.
        val global = estimateSite(StationEstimateKey(null, 0L, 0), observations, false)
        if (!global.hasPosition) return null
        val globalError = fitErrorMeters(global, observations)
        // A cell id of 5 or more counts as a hint that the eNB spans several sites.
        val hasMultiSiteCellHint = observations.any { it.cell >= MULTI_SITE_CELL_HINT_MINIMUM }
        // True when more than four distinct PCIs appear.
        val hasSharedPci = observations.map { it.pci }.distinct().size > 4

        // The Boolean paired with each partition marks those from tightPciClusterPartitions, which
        // can lower the separation threshold below.
        val candidates = buildList {
            tightPciClusterPartitions(observations).forEach { add(it to true) }
            highCellLocationPartitions(observations).forEach { add(it to false) }
            nearbyEvidencePartitions(observations).forEach { add(it to false) }
            taConsensusPartitions(observations).forEach { add(it to false) }

            // Seed a position from each pair of sampled observations and split off
            // whatever lies too far outside its TA bucket.
            val indexes = evenlySpacedIndexes(observations.size, 12)
            indexes.forEachIndexed { seedIndex, firstIndex ->
                indexes.drop(seedIndex + 1).forEach { secondIndex ->
                    val seed = estimateSite(
                        StationEstimateKey(null, 0L, 0),
                        listOf(observations[firstIndex], observations[secondIndex])
                    )
                    val seedLatitude = seed.latitude ?: return@forEach
                    val seedLongitude = seed.longitude ?: return@forEach
                    // A sample stays with the seed when it lies within max(120 m, three times its
                    // accuracy) of its TA band, e.g. 150 m for a 50 m fix; samples without TA
                    // geometry always stay.
                    val mainGroup = observations.filter { observation ->
                        distanceOutsideTaBucketMeters(seedLatitude, seedLongitude, observation) <=
                            max(120.0, ((observation.accuracyMeters ?: 25f) * 3f).toDouble())
                    }
                    val splitGroup = observations.filterNot { it in mainGroup }
                    add(mainGroup to splitGroup to false)
                }
            }
        }

        var best: LocationSplit? = null
        candidates.forEach { (pair, freezeCandidate) ->
            val (mainGroup, splitGroup) = pair
            // Sides are merged and deduplicated by capture time, then reassigned by PCI: every PCI
            // seen on the main side goes wholly to main, so the two sides share no PCI.
            val combined = (mainGroup + splitGroup).distinctBy { it.capturedAtMillis }
            val mainPcis = mainGroup.map { it.pci }.toSet()
            val cleanMainGroup = combined.filter { it.pci in mainPcis }
            val cleanSplitGroup = combined.filter { it.pci !in mainPcis }
            // Each side needs two samples to be solvable.
            if (cleanMainGroup.size < 2 || cleanSplitGroup.size < 2) {
                return@forEach
            }
            if (cleanMainGroup.map { it.pci }.toSet().intersect(
                    cleanSplitGroup.map { it.pci }.toSet()
                ).isNotEmpty()
            ) {
                return@forEach
            }
            val mainEstimate = estimateSite(StationEstimateKey(null, 0L, 0), cleanMainGroup)
            val splitEstimate = estimateSite(StationEstimateKey(null, 0L, 0), cleanSplitGroup)
            val mainLatitude = mainEstimate.latitude
            val mainLongitude = mainEstimate.longitude
            val splitLatitude = splitEstimate.latitude
            val splitLongitude = splitEstimate.longitude

            // When exactly one side has hard nearby and independent spatial
            // evidence, that side alone decides the split and must fit well.
            val mainHasHardNearby = hasHardNearbyEvidence(cleanMainGroup) && hasIndependentSpatialEvidence(cleanMainGroup)
            val splitHasHardNearby = hasHardNearbyEvidence(cleanSplitGroup) && hasIndependentSpatialEvidence(cleanSplitGroup)
            if (mainHasHardNearby != splitHasHardNearby) {
                val anchorHasHardNearby = mainHasHardNearby
                val anchor = (if (anchorHasHardNearby) mainEstimate else splitEstimate)
                    .takeIf { it.hasPosition } ?: return@forEach
                val anchorGroup = if (anchorHasHardNearby) cleanMainGroup else cleanSplitGroup
                // Example: a baseline error of 90 m and an anchor error of 30 m give improvement
                // 60; an anchor fitting within 160 m scores at least 1 even when it does not beat
                // the baseline.
                val anchorError = fitErrorMeters(anchor, anchorGroup)
                if (anchorError > MAX_SPLIT_SITE_FIT_ERROR_METERS) return@forEach
                val candidate = LocationSplit(
                    listOf(cleanMainGroup, cleanSplitGroup),
                    (kotlin.math.max(1.0, globalError - anchorError)).toFloat()
                )
                if (best == null || candidate.improvement > best!!.improvement) {
                    best = candidate
                }
                return@forEach
            }
            if ((mainLatitude == null || mainLongitude == null ||
                    splitLatitude == null || splitLongitude == null)
            ) {
                // Only one side has a position: split when the other side holds fresh
                // short-range TA observations whose centre is at least 600 m away.
                val mainHasPosition = mainLatitude != null && mainLongitude != null
                val presentLatitude = (if (mainHasPosition) mainLatitude else splitLatitude) ?: return@forEach
                val presentLongitude = (if (mainHasPosition) mainLongitude else splitLongitude) ?: return@forEach
                val constraintsGroup = if (mainHasPosition)
                    cleanSplitGroup else cleanMainGroup
                val fresh = constraintsGroup.filter { it.isTimingAdvanceFresh && it.timingAdvance in 0..MAX_ESTIMATION_TIMING_ADVANCE }
                // The positionless side must hold fresh TA samples in 0..25 and at least one cell
                // id of 5 or more.
                if (fresh.isEmpty() || constraintsGroup.none { observation -> observation.cell >= MULTI_SITE_CELL_HINT_MINIMUM }) {
                    return@forEach
                }
                // The centre is the plain mean of the positionless side's sample coordinates.
                val constraintCenterLatitude = constraintsGroup.map { it.latitude }.average()
                val constraintCenterLongitude = constraintsGroup.map { it.longitude }.average()
                if (approximateDistanceMeters(
                        presentLatitude,
                        presentLongitude,
                        constraintCenterLatitude,
                        constraintCenterLongitude
                    ) < FAR_LOCATION_SEPARATION_METERS
                ) {
                    return@forEach
                }
                // Such a split is scored with the whole baseline error, at least 1.
                val candidate = LocationSplit(
                    listOf(cleanMainGroup, cleanSplitGroup),
                    kotlin.math.max(1.0, globalError).toFloat()
                )
                if (best == null || candidate.improvement > best!!.improvement) {
                    best = candidate
                }
                return@forEach
            }
            val mainError = fitErrorMeters(mainEstimate, cleanMainGroup)
            val splitError = fitErrorMeters(splitEstimate, cleanSplitGroup)
            // Example: 10 main samples with 20 m error and 5 split samples with 30 m give (200 +
            // 150) / 15 = 23.3 m.
            val weightedSplitError =
                (cleanMainGroup.size * mainError + cleanSplitGroup.size * splitError) /
                    (cleanMainGroup.size + cleanSplitGroup.size)
            val separation = approximateDistanceMeters(
                mainLatitude,
                mainLongitude,
                splitLatitude,
                splitLongitude
            )

            // Kotlin && binds tighter than ||, so the 140 m threshold applies when a multi-site
            // cell hint comes with either a PCI-cluster partition or more than four PCIs;
            // otherwise it is 180 m.
            val separationThreshold =
                if (freezeCandidate && hasMultiSiteCellHint || hasSharedPci && hasMultiSiteCellHint) HINTED_LOCATION_SEPARATION_METERS else MIN_EVIDENCED_LOCATION_SEPARATION_METERS
            val hasSideEvidence = hasCompellingNearSiteEvidence(cleanMainGroup) ||
                hasCompellingNearSiteEvidence(cleanSplitGroup)

            // A side with a single PCI needs compelling near-site evidence on either side.
            val mainPciCount = cleanMainGroup.map { it.pci }.distinct().size
            val splitPciCount = cleanSplitGroup.map { it.pci }.distinct().size
            if ((mainPciCount == 1 || splitPciCount == 1) &&
                !hasCompellingNearSiteEvidence(cleanMainGroup) &&
                !hasCompellingNearSiteEvidence(cleanSplitGroup)
            ) return@forEach

            // Any of these conditions also loosens the fit ratio from 0.65 to 0.78 and the
            // required improvement from 40 m to 25 m.
            val sharedPciSplit = hasMultiSiteCellHint || hasSharedPci || freezeCandidate

            // Sides 600 m apart always count as separated; closer ones need the
            // threshold plus near-site evidence or a relaxed split context.
            val separated = separation >= FAR_LOCATION_SEPARATION_METERS ||
                separation >= separationThreshold && (hasSideEvidence || sharedPciSplit)
            // Example continuing 23.3 m: with an 80 m baseline the limit is 0.65 × 80 = 52 m, and
            // the 56.7 m improvement exceeds 40 m, so the split becomes a candidate.
            if (mainError > MAX_SPLIT_SITE_FIT_ERROR_METERS ||
                splitError > MAX_SPLIT_SITE_FIT_ERROR_METERS ||
                !separated ||
                weightedSplitError > globalError * (if (sharedPciSplit) HINTED_SPLIT_FIT_RATIO else 0.65)
            ) return@forEach

            val improvement = globalError - weightedSplitError
            if (improvement < if (sharedPciSplit) HINTED_SPLIT_IMPROVEMENT_METERS else MIN_SPLIT_IMPROVEMENT_METERS) return@forEach
            val candidate = LocationSplit(
                listOf(cleanMainGroup, cleanSplitGroup),
                improvement.toFloat()
            )
            if (best == null || candidate.improvement > best!!.improvement) {
                best = candidate
            }
        }
        return best
    }

    /**
     * For each cell id of 5 or more, proposes that cell's samples against all others, provided
     * both sides have two samples.
     */
    private fun highCellLocationPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> =
        observations
            .map { it.cell }
            .filter { it >= MULTI_SITE_CELL_HINT_MINIMUM }
            .distinct()
            .mapNotNull { cell ->
                val selected = observations.filter { it.cell == cell }
                val complement = observations.filterNot { it.cell == cell }
                if (selected.size >= 2 && complement.size >= 2) selected to complement else null
            }

    /**
     * Turns the eight best-supported TA-consensus models into partitions of their supporting
     * samples against the rest; models with the same capture-time set yield one partition.
     */
    private fun taConsensusPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> {
        val models = taConsensusModels(observations).sortedByDescending { it.support }.take(MAX_CONSENSUS_MODELS_PER_SPLIT)
        return models.mapNotNull { model ->
            val selected = model.observations
            val complement = observations.filterNot { it in selected }
            if (selected.size >= 2 && complement.size >= 2) selected to complement else null
        }.distinctBy { (selected, _) -> selected.map { it.capturedAtMillis }.sorted() }
    }

    /**
     * Like taConsensusPartitions, but only models containing a hard-nearby sample are kept, and
     * ranking happens after that filter, so up to eight nearby-anchored models are offered even
     * when other models have more support.
     */
    private fun nearbyEvidencePartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> =
        taConsensusModels(observations)
            .asSequence()
            .filter { model -> model.observations.any { isHardNearbyObservation(it) } }
            .sortedByDescending { it.support }
            .take(MAX_CONSENSUS_MODELS_PER_SPLIT)
            .mapNotNull { model ->
                val selected = model.observations
                val complement = observations.filterNot { it in selected }
                if (selected.size >= 2 && complement.size >= 2) selected to complement else null
            }
            .distinctBy { (selected, _) -> selected.map { it.capturedAtMillis }.sorted() }
            .toList()

    /**
     * Finds candidate positions where several TA rings agree and turns the samples each candidate
     * supports into a model. Seeds are rings and ring intersections around hard-nearby samples at
     * 15 degree steps, and around up to 24 evenly spaced TA samples at 30 degree steps. The result
     * is not deduplicated; callers merge models with equal sample sets.
     */
    private fun taConsensusModels(observations: List<StationEstimationObservation>): List<TaConsensusModel> {
        if (observations.size < 2) return emptyList()
        // Coordinates are local metres around the samples' mean position.
        val referenceLatitude = observations.map { it.latitude }.average()
        val referenceLongitude = observations.map { it.longitude }.average()
        val points = observations.map {
            observationPoint(it, referenceLatitude, referenceLongitude)
        }
        val taPoints = points.filter { it.usesTimingAdvanceGeometry }
        // A consensus needs at least two samples with TA geometry.
        if (taPoints.size < 2) return emptyList()
        val closePoints = evenlySpacedIndexes(taPoints.size, MAX_CONSENSUS_SEED_OBSERVATIONS).map { taPoints[it] }
        val candidates = mutableListOf<Point>()
        // Every hard-nearby sample is seeded, not only the evenly spaced subset, and its rings are
        // intersected with those of every other TA sample.
        for (close in taPoints.filter { isHardNearbyObservation(it.source) }) {
            for (radius in listOf(close.minimumRadiusMeters, close.maximumRadiusMeters)) {
                for (degree in 0 until 360 step HARD_NEARBY_SEED_BEARING_STEP_DEGREES) {
                    val radians = Math.toRadians(degree.toDouble())
                    candidates += Point(
                        close.point.x + sin(radians) * radius,
                        close.point.y + cos(radians) * radius
                    )
                }
            }
            for (far in taPoints.filter { it !== close }) {
                for (closeRadius in listOf(close.minimumRadiusMeters, close.maximumRadiusMeters)) {
                    for (farRadius in listOf(far.minimumRadiusMeters, far.maximumRadiusMeters)) {
                        candidates += circleIntersections(close, closeRadius, far, farRadius)
                    }
                }
            }
        }
        for (close in closePoints) {
            for (radius in listOf(close.minimumRadiusMeters, close.maximumRadiusMeters)) {
                for (degree in 0 until 360 step CONSENSUS_SEED_BEARING_STEP_DEGREES) {
                    val radians = Math.toRadians(degree.toDouble())
                    candidates += Point(
                        close.point.x + sin(radians) * radius,
                        close.point.y + cos(radians) * radius
                    )
                }
            }
        }
        for (firstIndex in closePoints.indices) {
            for (secondIndex in firstIndex + 1 until closePoints.size) {
                val first = closePoints[firstIndex]
                val second = closePoints[secondIndex]
                for (firstRadius in listOf(first.minimumRadiusMeters, first.maximumRadiusMeters)) {
                    for (secondRadius in listOf(second.minimumRadiusMeters, second.maximumRadiusMeters)) {
                        candidates += circleIntersections(first, firstRadius, second, secondRadius)
                    }
                }
            }
        }
        // Seeds falling in the same 8 m cell, with coordinates truncated toward zero, count once.
        val uniqueCandidates = candidates.distinctBy { point ->
            "${(point.x / 8.0).toInt()}:${(point.y / 8.0).toInt()}"
        }
        // A sample supports a candidate only when the candidate lies inside its TA band, since the
        // tolerance is zero.
        return uniqueCandidates.mapNotNull { candidate ->
            val supporting = taPoints.filter { point ->
                val distance = hypot(candidate.x - point.point.x, candidate.y - point.point.y)
                abs(rangeResidual(distance, point)) <= TA_CONSENSUS_TOLERANCE_METERS
            }
            // Per PCI the supporting weights are summed and capped at 2.6, and support adds 0.75
            // per PCI; e.g. PCI A with three weights of 1.0 (capped at 2.6) and PCI B with 0.42
            // give 3.02 + 1.5 = 4.52.
            val independentPci = supporting
                .groupBy { it.source.pci }
                .values
                .map { samples -> samples.sumOf { it.evidenceWeight }.coerceAtMost(MAX_CONSENSUS_SUPPORT_PER_PCI) }
            if (supporting.size >= 2 && independentPci.isNotEmpty()) {
                TaConsensusModel(
                    supporting.map { it.source },
                    independentPci.sum() + independentPci.size * 0.75,
                    independentPci.size
                )
            } else {
                null
            }
        }
    }

    /**
     * Proposes a split when the PCIs form two tight clusters on the 504-value circle. The two
     * widest circular gaps between consecutive PCIs must both be at least 60, and each side needs
     * two PCIs spanning at most 36.
     */
    private fun tightPciClusterPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> {
        val pcis = observations.map { it.pci }.distinct().sorted()
        if (pcis.size < MIN_PCIS_FOR_CLUSTER_HINT) return emptyList()
        // Gap from pcis[index] to the next PCI, wrapping from the largest back to the smallest;
        // e.g. 205 to 10 is (10 − 205 + 504) % 504 = 309.
        fun circularGap(index: Int): Int =
            (pcis[(index + 1) % pcis.size] - pcis[index] + PCI_NAMESPACE_SIZE) % PCI_NAMESPACE_SIZE
        val boundaries = pcis.indices
            .map { index -> index to circularGap(index) }
            .sortedByDescending { it.second }
        val firstBoundary = boundaries.getOrNull(0) ?: return emptyList()
        val secondBoundary = boundaries.getOrNull(1) ?: return emptyList()
        if (firstBoundary.second < MIN_PCI_CLUSTER_GAP || secondBoundary.second < MIN_PCI_CLUSTER_GAP) return emptyList()
        // Collects PCIs from just after startExclusive up to endInclusive, wrapping past the end
        // of the sorted list.
        fun circularIndices(startExclusive: Int, endInclusive: Int): Set<Int> =
            buildList {
                var index = (startExclusive + 1) % pcis.size
                while (true) {
                    add(pcis[index])
                    if (index == endInclusive) break
                    index = (index + 1) % pcis.size
                }
            }.toSet()
        // Example: PCIs 10, 12, 14, 200 and 205 have their widest gaps after 205 (309) and after
        // 14 (186). That gives clusters {10, 12, 14} and {200, 205} with spans 4 and 5, so one
        // partition is returned.
        val firstPcis = circularIndices(firstBoundary.first, secondBoundary.first)
        val secondPcis = pcis.toSet() - firstPcis
        if (firstPcis.size < MIN_PCIS_PER_CLUSTER || secondPcis.size < MIN_PCIS_PER_CLUSTER) return emptyList()
        if (pciCircularSpan(firstPcis) > MAX_PCI_CLUSTER_SPAN || pciCircularSpan(secondPcis) > MAX_PCI_CLUSTER_SPAN) return emptyList()
        val first = observations.filter { it.pci in firstPcis }
        val second = observations.filter { it.pci in secondPcis }
        return if (first.size >= 2 && second.size >= 2) listOf(first to second) else emptyList()
    }

    // Width of the smallest arc on the 504-value PCI circle that covers all given PCIs.
    private fun pciCircularSpan(pcis: Set<Int>): Int {
        if (pcis.size <= 1) return 0
        val sorted = pcis.sorted()
        fun gap(index: Int): Int =
            (sorted[(index + 1) % sorted.size] - sorted[index] + PCI_NAMESPACE_SIZE) % PCI_NAMESPACE_SIZE
        // The span is the circle minus its largest empty gap; e.g. {10, 12, 14} has gaps 2, 2 and
        // 500, so 504 − 500 = 4.
        return PCI_NAMESPACE_SIZE - sorted.indices.maxOf(::gap)
    }

    /**
     * Ordered from weakest to strongest evidence; estimateSite picks the strongest by ordinal, so
     * new values must keep this order.
     */
    private enum class NearbyEvidence {
        NONE,
        NEARBY,
        VERY_NEARBY_TA1,
        VERY_NEARBY_TA0,
        ULTRA_NEAR
    }

    /**
     * Frequency groups that choose RSRP thresholds; UNKNOWN gives no RSRP-based evidence.
     */
    private enum class RsrpBandGroup {
        LOW,
        MID,
        HIGH,
        UNKNOWN
    }

    // Distance covered by one timing-advance step.
    private const val TIMING_ADVANCE_STEP_METERS = 78.0

    /**
     * True when some sample has a fix of 12 m or better and either a fresh TA of at most 1 or very
     * strong RSRP; a missing accuracy never qualifies.
     */
    private fun hasCompellingNearSiteEvidence(observations: List<StationEstimationObservation>): Boolean {
        if (observations.isEmpty()) {
            return false
        }
        return observations.any { observation ->
            (observation.accuracyMeters ?: Float.MAX_VALUE) <= 12f &&
                (observation.isTimingAdvanceFresh && observation.timingAdvance <= 1 || isVeryStrongRsrp(observation))
        }
    }

    /**
     * Very strong means above −60, −65 or −70 dBm for the LOW, MID and HIGH groups; a missing RSRP
     * or EARFCN, or an UNKNOWN group, gives false.
     */
    private fun isVeryStrongRsrp(observation: StationEstimationObservation): Boolean =
        observation.auxiliaryRsrp?.let { rsrp ->
            observation.auxiliaryRsrpEarfcn?.let { earfcn ->
                val threshold = when (bandGroupFor(earfcn)) {
                    RsrpBandGroup.LOW -> -60
                    RsrpBandGroup.MID -> -65
                    RsrpBandGroup.HIGH -> -70
                    RsrpBandGroup.UNKNOWN -> return false
                }
                rsrp > threshold
            }
        } == true

    /**
     * Ultra strong needs a fix of 12 m or better and RSRP 5 dB above the very-strong thresholds:
     * −55, −60 or −65 dBm.
     */
    private fun isUltraStrongRsrp(observation: StationEstimationObservation): Boolean {
        if ((observation.accuracyMeters ?: Float.MAX_VALUE) > MAX_RSRP_ASSIST_ACCURACY_METERS) {
            return false
        }
        return observation.auxiliaryRsrp?.let { rsrp ->
            observation.auxiliaryRsrpEarfcn?.let { earfcn ->
                val threshold = when (bandGroupFor(earfcn)) {
                    RsrpBandGroup.LOW -> -55
                    RsrpBandGroup.MID -> -60
                    RsrpBandGroup.HIGH -> -65
                    RsrpBandGroup.UNKNOWN -> return false
                }
                rsrp > threshold
            }
        } == true
    }

    /**
     * A TA that is no longer fresh and at least 12 s old, taken while moving at 20 km/h or more;
     * an unknown speed counts as 0.
     */
    private fun isFastStaleTimingAdvance(observation: StationEstimationObservation): Boolean =
        !observation.isTimingAdvanceFresh &&
            observation.timingAdvanceAgeMillis >= STALE_TA_GRACE_MILLIS &&
            (observation.speedKmh ?: 0f) >= FAST_STALE_TA_SPEED_KMH

    /**
     * Example fresh TA: 0 gives 0–78 m, and 3 gives 234–432.9 m.
     */
    private fun timingAdvanceRange(observation: StationEstimationObservation): TaRange =
        when {
            // With an unknown (-1) or stale TA, only an ultra-strong RSRP still bounds the distance.
            observation.timingAdvance == MISSING_TIMING_ADVANCE && isUltraStrongRsrp(observation) ->
                TaRange(0.0, ULTRA_STRONG_RSRP_RADIUS_METERS, usesTimingAdvanceGeometry = true)
            observation.timingAdvance == MISSING_TIMING_ADVANCE ->
                TaRange(0.0, Double.MAX_VALUE, usesTimingAdvanceGeometry = false)
            !observation.isTimingAdvanceFresh && isUltraStrongRsrp(observation) ->
                TaRange(0.0, ULTRA_STRONG_RSRP_RADIUS_METERS, usesTimingAdvanceGeometry = true)
            !observation.isTimingAdvanceFresh ->
                TaRange(0.0, Double.MAX_VALUE, usesTimingAdvanceGeometry = false)
            else -> TaRange(
                minimumMeters = if (observation.timingAdvance == 0) {
                    0.0
                } else {
                    observation.timingAdvance * TIMING_ADVANCE_STEP_METERS
                },
                maximumMeters = if (observation.timingAdvance == 0) {
                    TIMING_ADVANCE_STEP_METERS
                } else {
                    TA_MAX_DISTANCE_MULTIPLIER * (observation.timingAdvance * TIMING_ADVANCE_STEP_METERS)
                },
                usesTimingAdvanceGeometry = true
            )
        }

    /**
     * Places a sample x metres east and y metres north of the origin; its GPS sigma is the
     * accuracy (25 m if unknown), never below 10 m.
     */
    private fun observationPoint(
        observation: StationEstimationObservation,
        originLatitude: Double,
        originLongitude: Double
    ): ObservationPoint {
        val timingRange = timingAdvanceRange(observation)
        return ObservationPoint(
            source = observation,
            point = Point(
                x = longitudeMeters(observation.longitude - originLongitude, originLatitude),
                y = latitudeMeters(observation.latitude - originLatitude)
            ),
            minimumRadiusMeters = timingRange.minimumMeters,
            maximumRadiusMeters = timingRange.maximumMeters,
            usesTimingAdvanceGeometry = timingRange.usesTimingAdvanceGeometry,
            gpsSigmaMeters = max(MIN_GPS_SIGMA_METERS, (observation.accuracyMeters ?: 25f).toDouble()),
            evidenceWeight = observationEvidenceWeight(observation)
        )
    }

    /**
     * Solves one position for a set of samples. Without two samples that have TA geometry, or when
     * no candidate survives the filters, it returns an estimate without a position. The chosen
     * point's TA spread, residuals, nearby evidence and GPS accuracy set its uncertainty, and its
     * bearings to the samples give the sectors.
     */
    private fun estimateSite(
        key: StationEstimateKey,
        observations: List<StationEstimationObservation>,
        requireTaCoverage: Boolean = true,
        neighborSignals: List<NeighborSignalObservation> = emptyList()
    ): StationPositionEstimate {
        // The PCI of the last sample in the given order becomes the highlighted one; an empty list
        // would make last() throw, so callers must pass at least one sample.
        val dominantPci = observations.last().pci
        if (observations.size < 2) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }
        val originLatitude = observations.map { it.latitude }.average()
        val originLongitude = observations.map { it.longitude }.average()
        val points = observations.map { observationPoint(it, originLatitude, originLongitude) }
        val neighborPoints = prepareNeighborScore(
            representativeNeighborPoints(neighborSignals, originLatitude, originLongitude)
        )
        val modelPoints = points.filter { it.usesTimingAdvanceGeometry }
        if (modelPoints.size < 2) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }

        val rawCandidates = mutableListOf<Point>()
        // Each TA sample seeds the point due south at its outer radius and, when moving, the point
        // ahead along its heading at that radius.
        modelPoints.forEach { observation ->
            rawCandidates += Point(observation.point.x, observation.point.y - observation.maximumRadiusMeters)
            reliableHeading(observation.source)?.let { headingDegrees ->
                val radians = Math.toRadians(headingDegrees.toDouble())
                rawCandidates += Point(
                    observation.point.x + sin(radians) * observation.maximumRadiusMeters,
                    observation.point.y + cos(radians) * observation.maximumRadiusMeters
                )
            }
        }
        evenlySpacedIndexes(modelPoints.size, MAX_DIRECTIONAL_CANDIDATE_SEEDS).map { modelPoints[it] }.forEach { observation ->
            // Sample the minimum, middle and maximum TA distance every 15 degrees around the observation.
            listOf(
                observation.minimumRadiusMeters,
                (observation.minimumRadiusMeters + observation.maximumRadiusMeters) / 2.0,
                observation.maximumRadiusMeters
            ).distinct().forEach { radiusMeters ->
                for (bearing in 0..345 step DIRECTIONAL_CANDIDATE_STEP_DEGREES) {
                    val radians = Math.toRadians(bearing.toDouble())
                    rawCandidates += Point(
                        observation.point.x + sin(radians) * radiusMeters,
                        observation.point.y + cos(radians) * radiusMeters
                    )
                }
            }
        }
        // Up to 24 samples are paired, and each pair's inner and outer rings are intersected,
        // giving up to eight points per pair.
        val intersectionStart = evenlySpacedIndexes(modelPoints.size, MAX_INTERSECTION_SEED_OBSERVATIONS).map { modelPoints[it] }
        for (firstIndex in intersectionStart.indices) {
            for (secondIndex in firstIndex + 1 until intersectionStart.size) {
                val first = intersectionStart[firstIndex]
                val second = intersectionStart[secondIndex]
                listOf(first.minimumRadiusMeters, first.maximumRadiusMeters).forEach { firstRadius ->
                    listOf(second.minimumRadiusMeters, second.maximumRadiusMeters).forEach { secondRadius ->
                        circleIntersections(first, firstRadius, second, secondRadius)
                            .forEach { rawCandidates += it }
                    }
                }
            }
        }

        // Seeds are merged on a 4 m grid before the costly refine and again on a 2 m grid after
        // it, since many seeds converge to the same point.
        val coarseCandidates = rawCandidates
            .distinctBy { point -> Math.rint(point.x / 4.0).toLong() to Math.rint(point.y / 4.0).toLong() }
        val refinedCandidates = coarseCandidates
            .map { refine(it, points) }
            .distinctBy { point -> Math.rint(point.x / 2.0).toLong() to Math.rint(point.y / 2.0).toLong() }

        // Residuals cover all samples in order, so their indices match points; samples without TA
        // geometry get 0.
        var feasibleCandidates = refinedCandidates.map { candidate ->
            val residuals = points.map { observation ->
                val distance = hypot(
                    candidate.x - observation.point.x,
                    candidate.y - observation.point.y
                )
                rangeResidual(distance, observation)
            }
            candidate to residuals
        }
        // Baseline solves in trySplit pass false and keep every candidate.
        if (requireTaCoverage) {
            feasibleCandidates = feasibleCandidates.filter { (candidate, residuals) ->
                satisfiesPublishedTaConstraints(candidate, points, residuals)
            }
        }
        // When at least two PCIs each have at least 0.8 weight, candidates whose PCI sectors
        // overlap by more than 30 degrees are discarded; if none remain, there is no position.
        val requireSectorConsistency = hasMultipleQualifiedPciDirections(points)
        val sectorConsistentCandidates = feasibleCandidates.filter { (candidate, _) ->
            sectorOverlapDegrees(points, candidate) <= MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES
        }
        if (requireSectorConsistency && sectorConsistentCandidates.isEmpty()) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }
        val selectionCandidates = if (requireSectorConsistency) sectorConsistentCandidates else feasibleCandidates
        // The lowest sum of candidateSelectionScore and neighbour penalties wins.
        val selected = selectionCandidates.minByOrNull { (candidate, _) ->
            candidateSelectionScore(candidate, points) +
                neighborSignalScore(candidate, neighborPoints)
        } ?: return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)

        val (solvedPoint, residuals) = selected
        if (
            requireTaCoverage &&
            !satisfiesPublishedTaConstraints(solvedPoint, points, residuals)
        ) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }
        // The strongest nearby-RSRP class among all samples sets the radius term; samples without
        // RSRP or EARFCN are skipped.
        val evidence = points
            .mapNotNull { observation ->
                observation.source.auxiliaryRsrp?.let { rsrp ->
                    observation.source.auxiliaryRsrpEarfcn?.let { earfcn ->
                        nearbyEvidence(
                            rsrp = rsrp,
                            earfcn = earfcn,
                            timingAdvance = observation.source.timingAdvance,
                            accuracyMeters = observation.source.accuracyMeters
                        )
                    }
                }
            }
            .maxByOrNull { it.ordinal }
            ?: NearbyEvidence.NONE
        // Average half-width of the TA bands; e.g. TA 2 gives (288.6 − 156) / 2 = 66.3 m.
        val measuredRadius = modelPoints
            .map { (it.maximumRadiusMeters - it.minimumRadiusMeters) / 2.0 }
            .average()
        val radius = when (evidence) {
            // Nearby evidence replaces the measured TA spread.
            NearbyEvidence.ULTRA_NEAR -> 12.0
            NearbyEvidence.VERY_NEARBY_TA0 -> 18.0
            NearbyEvidence.VERY_NEARBY_TA1 -> 26.0
            NearbyEvidence.NEARBY -> 32.0
            NearbyEvidence.NONE -> measuredRadius
        }
        // Example: NEARBY evidence, an 80th-percentile residual of 20 m and a mean sigma of 12 m
        // give 20 + 32 + 12 = 64 m, above the 18 m floor.
        val radiusFloor = if (evidence == NearbyEvidence.NONE) 60.0 else 18.0
        val fitResidual = robustResidualMeters(residuals)
        val gpsSigma = points.map { it.gpsSigmaMeters }.average()
        val confidenceRadius = (fitResidual + radius + gpsSigma).coerceAtLeast(radiusFloor)

        // Converts back from the local frame; the cosine is floored at 0.1 so longitude stays
        // finite near the poles.
        val latitude = originLatitude + (solvedPoint.y / METERS_PER_DEGREE_LATITUDE)
        val longitude = originLongitude + (
            solvedPoint.x / (
                METERS_PER_DEGREE_LONGITUDE * cos(Math.toRadians(originLatitude))
                    .coerceAtLeast(0.1)
                )
            )
        val sectorPciCenters = sectorPciCenters(points, solvedPoint)
        val selectedSectorOverlap = sectorOverlapDegrees(points, solvedPoint)
        return StationPositionEstimate(
            key = key,
            observations = observations,
            latitude = latitude,
            longitude = longitude,
            uncertaintyMeters = confidenceRadius.toFloat(),
            highlightedPci = dominantPci,
            // Center of the sector whose PCI matches the latest observation.
            highlightedSectorCenterDegrees = sectorPciCenters.firstOrNull { it.pci == dominantPci }?.centerDegrees,
            sectors = sectorPciCenters,
            sectorCount = inferSectorCount(points, solvedPoint),
            confidenceWeight = estimateConfidence(points, residuals, selectedSectorOverlap),
            sectorOverlapDegrees = selectedSectorOverlap.toFloat()
        )
    }

    /**
     * For each PCI, the circular mean of bearings from the solved point to its samples gives the
     * sector centre; a PCI whose bearing sums are both exactly zero is left out. Sectors are
     * sorted by centre.
     */
    private fun sectorPciCenters(points: List<ObservationPoint>, estimate: Point): List<StationSector> {
        return points
            .groupBy { it.source.pci }
            .mapNotNull { (pci, group) ->
                val bearings = group.map { bearingDegrees(it.point.x - estimate.x, it.point.y - estimate.y) }
                circularMean(bearings)?.let { center -> StationSector(pci = pci, centerDegrees = center.toFloat()) }
            }
            .sortedBy { it.centerDegrees }
    }

    private fun inferSectorCount(points: List<ObservationPoint>, estimate: Point): Int? {
        // More than four PCIs is capped at four sectors. Two PCIs whose bearings span at least
        // 120 degrees indicate two sectors; everything else is treated as three sectors.
        val bearingSpans = points
            .groupBy { it.source.pci }
            .mapValues { (_, group) ->
                group.map { bearingDegrees(it.point.x - estimate.x, it.point.y - estimate.y) }
            }
        if (bearingSpans.size > 4) return 4
        // Spans are measured within each PCI's own bearings, the widest one counts, and at least
        // six samples are needed; the result is always 2, 3 or 4.
        val observedSpan = if (bearingSpans.size == 2 && points.size >= 6) {
            bearingSpans.values.maxOfOrNull(::angularSpanDegrees) ?: 0.0
        } else {
            null
        }
        return when {
            bearingSpans.size == 2 && points.size >= 6 && observedSpan?.let { it >= 120.0 } == true -> 2
            else -> 3
        }
    }

    /**
     * Moves a seed toward the point that best fits all TA bands, using up to 28 Gauss-Newton steps
     * on residuals outside the bands. Each sample's weight is its evidence weight over sigma
     * squared, reduced by a Huber factor for large residuals so that outliers pull less.
     */
    private fun refine(start: Point, points: List<ObservationPoint>): Point {
        var x = start.x
        var y = start.y
        repeat(28) {
            var jtj00 = 0.0
            var jtj01 = 0.0
            var jtj11 = 0.0
            var jtr0 = 0.0
            var jtr1 = 0.0
            points.forEach { point ->
                val dx = x - point.point.x
                val dy = y - point.point.y
                // The range is floored at 1 m so the unit direction stays finite when the point
                // sits on a sample.
                val range = max(1.0, hypot(dx, dy))
                val residual = rangeResidual(range, point)
                // A point inside a band contributes no gradient; when every sample fits, the
                // matrix is zero and the point is returned unchanged.
                if (residual == 0.0) return@forEach
                val standardized = abs(residual) / point.gpsSigmaMeters
                // Example: a 60 m residual with a 10 m sigma is 6 sigmas, so its weight is scaled
                // by 1.5 / 6 = 0.25.
                val huber = if (standardized <= 1.5) 1.0 else 1.5 / standardized
                val weight = point.evidenceWeight * huber / (point.gpsSigmaMeters * point.gpsSigmaMeters)
                val gx = dx / range
                val gy = dy / range
                jtj00 += weight * gx * gx
                jtj01 += weight * gx * gy
                jtj11 += weight * gy * gy
                jtr0 += weight * gx * residual
                jtr1 += weight * gy * residual
            }
            // Solves the 2×2 normal equations: the step is minus the inverse of JᵀWJ times JᵀWr.
            val determinant = jtj00 * jtj11 - jtj01 * jtj01
            if (abs(determinant) < 1e-12) return Point(x, y)
            var deltaX = (-jtj11 * jtr0 + jtj01 * jtr1) / determinant
            var deltaY = (jtj01 * jtr0 - jtj00 * jtr1) / determinant
            val norm = hypot(deltaX, deltaY)
            // Steps are capped at 100 m so a poorly conditioned system cannot throw the point far
            // away.
            if (norm > 100.0) {
                val scale = 100.0 / norm
                deltaX *= scale
                deltaY *= scale
            }
            x += deltaX
            y += deltaY
            // Converged once a step moves less than 0.25 m.
            if (hypot(deltaX, deltaY) < 0.25) return Point(x, y)
        }
        return Point(x, y)
    }

    /**
     * Scores a candidate, lower being better, from TA-band fit, RSRP assistance, sector overlap
     * and, when possible, agreement with the latest travel heading.
     */
    private fun score(point: Point, observations: List<ObservationPoint>): Double {
        val locationScore = observations.sumOf { observation ->
            val range = hypot(point.x - observation.point.x, point.y - observation.point.y)
            val residual = abs(rangeResidual(range, observation)) / observation.gpsSigmaMeters
            // Each sample adds its weight times its squared residual in sigmas, capped at 9; e.g.
            // a 50 m residual at a 10 m sigma adds 9 times the weight, not 25.
            observation.evidenceWeight * min(residual * residual, 9.0)
        }
        val rsrpScore = rsrpAssistanceScore(point, observations)
        val pciOverlapScore = pciOverlapPenalty(point, observations)
        // The PCI overlap penalty is capped relative to the combined location and RSRP score.
        val withoutHeadingScore = locationScore + rsrpScore +
            min(pciOverlapScore, (locationScore + rsrpScore) * 0.15 + 2.5)
        // The heading term needs the last sample in list order, an earlier same-PCI sample with a
        // larger outer radius (both with TA geometry), and a reliable heading on the last sample;
        // otherwise the score ends here.
        val latest = observations.lastOrNull() ?: return withoutHeadingScore

        val previous = observations.dropLast(1)
            .findLast { it.source.pci == latest.source.pci &&
                it.maximumRadiusMeters > latest.maximumRadiusMeters &&
                it.usesTimingAdvanceGeometry &&
                latest.usesTimingAdvanceGeometry }
            ?: return withoutHeadingScore
        val heading = reliableHeading(latest.source) ?: return withoutHeadingScore
        val candidateBearing = bearingDegrees(point.x - latest.point.x, point.y - latest.point.y)
        val error = angularDistanceDegrees(candidateBearing, heading.toDouble())
        val separation = hypot(latest.point.x - previous.point.x, latest.point.y - previous.point.y)
        // Example: a 55 degree bearing error with samples 40 m apart adds 0.5 × 1 = 0.5; errors of
        // about 78 degrees or more reach the cap of 2.
        val headingWeight = (separation / 80.0).coerceIn(0.15, 1.0)
        return withoutHeadingScore + headingWeight * min((error / 55.0) * (error / 55.0), 2.0)
    }

    /**
     * Adds the uncapped PCI overlap penalty to score, which already holds a capped copy, so sector
     * overlap counts twice when candidates are compared.
     */
    private fun candidateSelectionScore(point: Point, observations: List<ObservationPoint>): Double {
        return score(point, observations) + pciOverlapPenalty(point, observations)
    }

    private fun representativeNeighborPoints(
        observations: List<NeighborSignalObservation>,
        originLatitude: Double,
        originLongitude: Double,
    ): List<NeighborPoint> {
        // First take the median RSRP of every frequency/PCI/grid cell, keeping the most accurate
        // observation of the cell, then sample a spread-out subset per frequency/PCI.
        val cells = observations.asSequence()
            .filter { it.accuracyMeters <= MAX_NEIGHBOR_GPS_ACCURACY_METERS && it.rsrp in -140 until -43 }
            .groupBy { Triple(it.earfcn, it.pci, NeighborSignalEvidence.gridKey(it)) }
            .values
            .map { values ->
                val byRsrp = values.sortedBy { it.rsrp }
                // Only fixes of 12 m or better with RSRP −140 to −44 dBm are used. For an even
                // count the upper middle value is taken, e.g. −100 and −90 give −90, and the most
                // accurate sample carries that RSRP.
                values.minBy { it.accuracyMeters }.copy(rsrp = byRsrp[byRsrp.size / 2].rsrp)
            }

        val sampled = cells.groupBy { it.earfcn to it.pci }.values.flatMap { values ->
            val ordered = values.sortedBy { it.latitude }
            // Per EARFCN/PCI, up to 18 cells spread evenly by latitude are kept.
            evenlySpacedIndexes(ordered.size, maxCount = MAX_NEIGHBOR_POINTS_PER_CELL).map { ordered[it] }
        }
        return sampled.map { observation ->
            NeighborPoint(
                earfcn = observation.earfcn,
                pci = observation.pci,
                rsrp = observation.rsrp,
                point = Point(
                    x = longitudeMeters(observation.longitude - originLongitude, originLatitude),
                    y = latitudeMeters(observation.latitude - originLatitude),
                ),
            )
        }
    }

    /**
     * Builds, per frequency/PCI, the RSRP trend pairs and the strong and spatially independent
     * weak neighbours that neighborSignalScore evaluates for each candidate.
     */
    private fun prepareNeighborScore(points: List<NeighborPoint>): List<NeighborScoreCell> {
        // Pairs differing by at least 5 dB and lying at least 60 m apart become trend pairs,
        // weighted by the difference over 12 dB and capped at 1; e.g. 9 dB gives 0.75.
        return points.groupBy { it.earfcn to it.pci }.values.map { neighbors ->
            val trendPairs = buildList {
                for (first in neighbors.indices) {
                    for (second in (first + 1) until neighbors.size) {
                        val stronger = neighbors[first]
                        val weaker = neighbors[second]
                        val delta = stronger.rsrp - weaker.rsrp
                        if (abs(delta) < MIN_NEIGHBOR_TREND_DB) continue
                        val separation = hypot(stronger.point.x - weaker.point.x, stronger.point.y - weaker.point.y)
                        if (separation < MIN_NEIGHBOR_TREND_SPACING_METERS) continue
                        add(
                            if (delta > 0) NeighborTrendPair(stronger, weaker, (abs(delta) / 12.0).coerceAtMost(1.0))
                            else NeighborTrendPair(weaker, stronger, (abs(delta) / 12.0).coerceAtMost(1.0)),
                        )
                    }
                }
            }
            val weak = neighbors.filter {
                it.rsrp <= NeighborSignalEvidence.weakThreshold(it.earfcn)
            }
            // Weak readings count only when at least two of them are 60 m or more apart; otherwise
            // the list is empty.
            val independentWeak = weak.takeIf { values ->
                values.withIndex().any { (index, first) ->
                    values.drop(index + 1).any { second ->
                        hypot(first.point.x - second.point.x, first.point.y - second.point.y) >= 60.0
                    }
                }
            }.orEmpty()
            NeighborScoreCell(
                trendPairs = trendPairs,
                strong = neighbors.filter {
                    it.rsrp >= NeighborSignalEvidence.strongThreshold(it.earfcn)
                },
                independentWeak = independentWeak,
            )
        }
    }

    /**
     * Sums the per-cell penalties, lower being better, capped at 5 overall.
     */
    private fun neighborSignalScore(point: Point, preparedCells: List<NeighborScoreCell>): Double {
        return preparedCells.sumOf { cell ->
            var score = 0.0
            cell.trendPairs.forEach { pair ->
                val strongerDistance = hypot(point.x - pair.stronger.point.x, point.y - pair.stronger.point.y)
                val weakerDistance = hypot(point.x - pair.weaker.point.x, point.y - pair.weaker.point.y)
                // A trend is violated when the candidate is more than 45 m farther from the
                // stronger reading than from the weaker one; e.g. 300 m against 100 m gives 155 m,
                // which saturates at the full pair weight.
                val violation = (strongerDistance - weakerDistance - NEIGHBOR_TREND_SLACK_METERS).coerceAtLeast(0.0)
                score += pair.weight * ((violation / 140.0).coerceAtMost(1.0).let { it * it })
            }
            // Trend penalties are capped at 2 per cell before the strong and weak terms are added.
            score = score.coerceAtMost(MAX_NEIGHBOR_TREND_SCORE_PER_CELL)
            var strongScore = 0.0
            cell.strong.forEach { neighbor ->
                val distance = hypot(point.x - neighbor.point.x, point.y - neighbor.point.y)
                // Each strong reading adds up to 0.45 as the candidate moves from 220 m to 420 m
                // away, capped at 1.2 per cell.
                val normalized = ((distance - NEIGHBOR_STRONG_SOFT_RADIUS_METERS) / 200.0).coerceIn(0.0, 1.0)
                strongScore += 0.45 * normalized * normalized
            }
            score += strongScore.coerceAtMost(MAX_NEIGHBOR_STRONG_SCORE_PER_CELL)
            if (cell.independentWeak.isNotEmpty()) {
                score += cell.independentWeak.sumOf { neighbor ->
                    val required = NEIGHBOR_WEAK_SOFT_RADIUS_METERS
                    val distance = hypot(point.x - neighbor.point.x, point.y - neighbor.point.y)
                    // Weak readings push the candidate away: 0.85 at 0 m, falling to 0 at 140 m,
                    // capped at 2.2 per cell.
                    0.85 * ((required - distance) / required).coerceIn(0.0, 1.0)
                }.coerceAtMost(MAX_NEIGHBOR_WEAK_SCORE_PER_CELL)
            }
            score
        }.coerceAtMost(MAX_NEIGHBOR_TOTAL_SCORE)
    }

    /**
     * True when at least two PCIs each have a summed evidence weight of at least 0.8.
     */
    private fun hasMultipleQualifiedPciDirections(points: List<ObservationPoint>): Boolean {
        return points.groupBy { it.source.pci }.values.count { values -> values.sumOf { it.evidenceWeight } >= MIN_PCI_INTERVAL_SUPPORT } >= 2
    }

    private const val METERS_PER_DEGREE_LATITUDE = 110_540.0
    /**
     * Used both as the ultra-strong RSRP radius and as the unit for normalising range residuals
     * and weak-RSRP tolerances.
     */
    private const val RESIDUAL_SCALE_METERS = 39.0
    private const val MIN_PCI_ANGULAR_HALF_WIDTH_DEGREES = 60.0
    private const val MAX_PCI_ANGULAR_HALF_WIDTH_DEGREES = 105.0

    /**
     * Scale of the ultra-near penalty in nearbyRangePenalty.
     */
    private const val HARD_NEAREST_PENALTY_MAX = 10.0
    private const val WEAK_RSRP_NEAR_THRESHOLD = -98
    private const val MIDDLE_WEAK_RSRP_NEAR_THRESHOLD = -92
    private const val WEAK_RSRP_MINIMUM_DISTANCE_METERS = 312.0
    private const val MIDDLE_WEAK_RSRP_MINIMUM_DISTANCE_METERS = 156.0
    private const val WEAK_RSRP_SPATIAL_BIN_METERS = 39.0
    private const val PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES = 30.0

    /**
     * Scores a candidate against the RSRP ordering of same-PCI observation pairs, plus the
     * nearby-range penalty of each usable RSRP observation.
     */
    private fun rsrpAssistanceScore(candidate: Point, points: List<ObservationPoint>): Double {
        val rsrpObservations = points.mapNotNull { point ->
            val source = point.source
            val allowStaleTimingAdvance = isFastStaleTimingAdvance(source)
            // Usable RSRP lies in −84 to −44 dBm with a fix of 12 m or better, widened to −120 dBm
            // and 30 m for fast-stale TA samples.
            val range = if (allowStaleTimingAdvance) MIN_FAST_STALE_RSRP_DBM until -43 else -84 until -43
            val rsrp = source.auxiliaryRsrp?.takeIf { it in range }
            val earfcn = source.auxiliaryRsrpEarfcn
            val accuracy = if (allowStaleTimingAdvance) MAX_FAST_STALE_RSRP_ACCURACY_METERS else MAX_RSRP_ASSIST_ACCURACY_METERS
            if (rsrp == null || earfcn == null || (source.accuracyMeters ?: Float.MAX_VALUE) > accuracy) {
                null
            } else {
                // RSRP is shifted per band group (−4 dB LOW, +1 dB HIGH) before pairs are
                // compared.
                RsrpObservation(
                    point = point,
                    equivalentRsrp = rsrp + bandRsrpNormalisationDb(earfcn),
                    staleProgress = staleTaProgress(source),
                    fastStaleTimingAdvance = allowStaleTimingAdvance,
                    nearbyEvidence = nearbyEvidence(
                        rsrp = rsrp,
                        earfcn = earfcn,
                        timingAdvance = source.timingAdvance,
                        accuracyMeters = source.accuracyMeters
                    )
                )
            }
        }
        var score = 0.0
        for (firstIndex in rsrpObservations.indices) {
            for (secondIndex in firstIndex + 1 until rsrpObservations.size) {
                val first = rsrpObservations[firstIndex]
                val second = rsrpObservations[secondIndex]
                // Only pairs of the same PCI with at least 3 dB difference are compared.
                if (first.point.source.pci != second.point.source.pci) continue
                val rsrpDelta = (first.equivalentRsrp - second.equivalentRsrp).toDouble()
                if (abs(rsrpDelta) < MIN_RSRP_RELATIVE_DELTA_DB) continue
                val firstDistance = Math.hypot(
                    candidate.x - first.point.point.x,
                    candidate.y - first.point.point.y
                )
                val secondDistance = Math.hypot(
                    candidate.x - second.point.point.x,
                    candidate.y - second.point.point.y
                )
                // Positive when the stronger reading's sample is farther from the candidate than
                // the weaker one's, which contradicts the signal ordering.
                val geometricPriority = if (rsrpDelta > 0.0) {
                    firstDistance - secondDistance
                } else {
                    secondDistance - firstDistance
                }
                // The stronger sample must be closer by more than 39 m, or by more than 18 m
                // when either sample carries a fast-stale timing advance.
                val separationRequirement = if (
                    first.fastStaleTimingAdvance || second.fastStaleTimingAdvance
                ) 18.0 else 39.0
                val extraRequirement = geometricPriority - separationRequirement
                if (extraRequirement <= 0.0) continue
                // Uses the strength class of the weaker reading of the pair; e.g. −70 and −79 dBm
                // give min(1.0, 0.6) = 0.6.
                val stronger = minOf(
                    rsrpStrength(first.equivalentRsrp),
                    rsrpStrength(second.equivalentRsrp)
                )
                val deltaConfidence = (abs(rsrpDelta) / 15.0).coerceIn(0.0, 1.0)
                // Observing a very stale contradicted claim is stronger negative evidence.
                val staleBoost = if (first.fastStaleTimingAdvance || second.fastStaleTimingAdvance)
                    1.45 + 1.35 * maxOf(first.staleProgress, second.staleProgress)
                else
                    1.0 + 0.9 * maxOf(first.staleProgress, second.staleProgress)
                // Worked example: 0.06 + 0.44 × 0.36 = 0.218, times 9 / 15 = 0.131 for a 9 dB gap.
                // If the stronger sample is 100 m farther (61 m beyond 39) and the nearer distance
                // is 200 m, the excess 61 / 150 squared is 0.165, leaving 0.022.
                var penalty = 0.06 + 0.44 * stronger * stronger
                penalty *= deltaConfidence
                penalty *= staleBoost
                if (first.fastStaleTimingAdvance || second.fastStaleTimingAdvance) {
                    // Fast-stale pairs keep at least 0.24 times the delta confidence before
                    // distance scaling.
                    penalty = maxOf(0.24 * deltaConfidence, penalty)
                }
                val normalisedExcess =
                    extraRequirement / maxOf(78.0, minOf(firstDistance, secondDistance) * 0.75)
                penalty *= min(
                    4.0,
                    normalisedExcess * normalisedExcess
                )
                score += penalty
            }
        }
        // Also penalise each observation's own nearby-range evidence, not just the pairs.
        val nearby = rsrpObservations.fold(0.0) { total, observation ->
            total + nearbyRangePenalty(
                candidate = candidate,
                point = observation.point,
                evidence = observation.nearbyEvidence
            )
        }
        // Pairwise penalties are capped at 1.2 in total, while per-sample nearby penalties are
        // not.
        return minOf(
            score,
            MAX_RSRP_PAIRWISE_PENALTY
        ) + nearby
    }

    /**
     * Penalises a candidate lying outside the range that a sample's RSRP class allows.
     */
    private fun nearbyRangePenalty(
        candidate: Point,
        point: ObservationPoint,
        evidence: NearbyEvidence
    ): Double {
        val distance = Math.hypot(
            candidate.x - point.point.x,
            candidate.y - point.point.y
        )
        if (evidence == NearbyEvidence.ULTRA_NEAR) {
            // Ultra-strong RSRP bounds the distance to 39 m, unless the sample's TA geometry
            // already requires a minimum radius beyond that.
            if (point.usesTimingAdvanceGeometry &&
                point.minimumRadiusMeters > RESIDUAL_SCALE_METERS
            ) return 0.0
            val violation = (distance - RESIDUAL_SCALE_METERS)
                .coerceAtLeast(0.0) / RESIDUAL_SCALE_METERS
            // Example: 78 m away gives ((78 − 39) / 39)² = 1, so 10; the penalty stops growing at
            // 1000, reached at 429 m.
            return HARD_NEAREST_PENALTY_MAX * min(100.0, violation * violation)
        }
        if (evidence == NearbyEvidence.NONE) return 0.0

        // Penalise the squared range residual, weighted and capped by the evidence level.
        val residual = rangeResidual(distance, point)
        val overage = kotlin.math.abs(residual)
        if (overage == 0.0) return 0.0
        val strength = when (evidence) {
            NearbyEvidence.ULTRA_NEAR,
            NearbyEvidence.NONE -> 0.0
            NearbyEvidence.VERY_NEARBY_TA0,
            NearbyEvidence.VERY_NEARBY_TA1 -> 5.0
            NearbyEvidence.NEARBY -> 1.5
        }
        val maximumMultiplier = if (evidence == NearbyEvidence.NEARBY) 18.0 else 72.0
        val normalised = overage / RESIDUAL_SCALE_METERS
        // Example: NEARBY with a 78 m residual gives 1.5 × min(18, 4) = 6; the very-nearby classes
        // use 5 and a cap of 72.
        return strength * min(maximumMultiplier, normalised * normalised)
    }

    /** Staleness of the timing advance from 0 (fresh or up to 12 s old) to 1 (60 s old or more). */
    private fun staleTaProgress(source: StationEstimationObservation): Double {
        if (source.isTimingAdvanceFresh) return 0.0
        // Example: a TA 36 s old gives (36 000 − 12 000) / 48 000 = 0.5.
        return ((source.timingAdvanceAgeMillis - STALE_TA_GRACE_MILLIS) / 48_000.0).coerceIn(0.0, 1.0)
    }

    /**
     * Classifies how close an RSRP reading puts the UE to the cell, using per-band floors and the
     * TA; fixes worse than 12 m or unknown bands give NONE.
     */
    private fun nearbyEvidence(
        rsrp: Int,
        earfcn: Int,
        timingAdvance: Int,
        accuracyMeters: Float?
    ): NearbyEvidence {
        if ((accuracyMeters ?: Float.MAX_VALUE) > MAX_RSRP_ASSIST_ACCURACY_METERS) return NearbyEvidence.NONE
        val (nearbyFloor, veryNearbyFloor) = when (bandGroupFor(earfcn)) {
            RsrpBandGroup.LOW -> Pair(-65, -60)
            RsrpBandGroup.MID -> Pair(-72, -65)
            RsrpBandGroup.HIGH -> Pair(-77, -70)
            RsrpBandGroup.UNKNOWN -> return NearbyEvidence.NONE
        }
        val ultraFloor = ultraStrongThresholdFor(earfcn)
        // Example in the MID group: −58 dBm is ULTRA_NEAR, −63 dBm with TA 1 is VERY_NEARBY_TA1,
        // and −70 dBm with TA 2 is NEARBY.
        return when {
            rsrp > ultraFloor -> NearbyEvidence.ULTRA_NEAR
            timingAdvance <= 1 && rsrp > veryNearbyFloor -> {
                if (timingAdvance == 0) NearbyEvidence.VERY_NEARBY_TA0
                else NearbyEvidence.VERY_NEARBY_TA1
            }
            timingAdvance <= 2 && rsrp > nearbyFloor -> NearbyEvidence.NEARBY
            else -> NearbyEvidence.NONE
        }
    }

    /**
     * Returns whether the sample's auxiliary RSRP gives ultra-near or very-nearby evidence.
     */
    private fun isHardNearbyObservation(source: StationEstimationObservation): Boolean {
        val rsrp = source.auxiliaryRsrp ?: return false
        val earfcn = source.auxiliaryRsrpEarfcn ?: return false
        return when (nearbyEvidence(rsrp, earfcn, source.timingAdvance, source.accuracyMeters)) {
            NearbyEvidence.ULTRA_NEAR,
            NearbyEvidence.VERY_NEARBY_TA0,
            NearbyEvidence.VERY_NEARBY_TA1 -> true
            NearbyEvidence.NEARBY,
            NearbyEvidence.NONE -> false
        }
    }

    private fun hasHardNearbyEvidence(
        observations: List<StationEstimationObservation>
    ): Boolean {
        return observations.any(::isHardNearbyObservation)
    }

    /**
     * Minimum UE-to-cell distance implied by a very weak, accurately located RSRP reading,
     * or 0 when the reading gives no such bound.
     */
    private fun weakRsrpMinimumDistanceMeters(observation: StationEstimationObservation): Double {
        if ((observation.accuracyMeters ?: Float.MAX_VALUE) > MAX_RSRP_ASSIST_ACCURACY_METERS) return 0.0
        val rsrp = observation.auxiliaryRsrp ?: return 0.0
        val earfcn = observation.auxiliaryRsrpEarfcn ?: return 0.0
        if (rsrp !in -140 until -43 || bandGroupFor(earfcn) == RsrpBandGroup.UNKNOWN) return 0.0
        val equivalentRsrp = rsrp + bandRsrpNormalisationDb(earfcn)
        return when {
            // Example: −95 dBm in the LOW group becomes −99 and gives 312 m; in the MID group it
            // stays −95 and gives 156 m.
            equivalentRsrp <= WEAK_RSRP_NEAR_THRESHOLD -> WEAK_RSRP_MINIMUM_DISTANCE_METERS
            equivalentRsrp <= MIDDLE_WEAK_RSRP_NEAR_THRESHOLD -> MIDDLE_WEAK_RSRP_MINIMUM_DISTANCE_METERS
            else -> 0.0
        }
    }

    /**
     * A very weak reading is endpoint evidence only inside its own coarse spatial bin.
     * The check applies only when weak readings span at least two bins; the candidate must then
     * keep the strongest minimum distance of each bin, less a 39 m tolerance.
     */
    private fun satisfiesWeakRsrpNearExclusion(
        candidate: Point,
        points: List<ObservationPoint>
    ): Boolean {
        // Only fresh or fast-stale samples with a weak-RSRP bound take part.
        val weakTimingAdvance = points.filter { point ->
            weakRsrpMinimumDistanceMeters(point.source) > 0.0 &&
                (point.source.isTimingAdvanceFresh || isFastStaleTimingAdvance(point.source))
        }
        // Bins use the local frame on a 39 m grid.
        val bins = weakTimingAdvance
            .groupBy { point ->
                Pair(
                    kotlin.math.floor(point.point.x / WEAK_RSRP_SPATIAL_BIN_METERS).toLong(),
                    kotlin.math.floor(point.point.y / WEAK_RSRP_SPATIAL_BIN_METERS).toLong()
                )
            }
            .values
        if (bins.size < MIN_WEAK_RSRP_EXCLUSION_CELLS) return true
        return bins
            .all { binPoints ->
                val endpoint = binPoints.maxByOrNull { point ->
                    weakRsrpMinimumDistanceMeters(point.source)
                } ?: return@all true
                val minimumDistance = weakRsrpMinimumDistanceMeters(endpoint.source)
                // Example: a 312 m bound requires the candidate to stay at least 273 m from that
                // bin's endpoint sample.
                Math.hypot(candidate.x - endpoint.point.x, candidate.y - endpoint.point.y) >=
                    minimumDistance - RESIDUAL_SCALE_METERS
            }
    }

    /**
     * Returns whether the observations fall into at least two distinct 39 m spatial bins.
     */
    private fun hasIndependentSpatialEvidence(points: List<StationEstimationObservation>): Boolean {
        // Bins are computed from absolute coordinates rather than a local origin; fewer than two
        // samples can never qualify.
        return points
            .map {
                Pair(
                    kotlin.math.floor(
                        it.latitude * METERS_PER_DEGREE_LATITUDE / WEAK_RSRP_SPATIAL_BIN_METERS
                    ).toLong(),
                    kotlin.math.floor(
                        it.longitude * METERS_PER_DEGREE_LATITUDE *
                            cos(Math.toRadians(it.latitude)) / WEAK_RSRP_SPATIAL_BIN_METERS
                    ).toLong()
                )
            }
            .toSet()
            .size >= 2
    }

    /**
     * UNKNOWN returns Int.MAX_VALUE so no RSRP can exceed it.
     */
    private fun ultraStrongThresholdFor(earfcn: Int): Int {
        return when (bandGroupFor(earfcn)) {
            RsrpBandGroup.LOW -> -55
            RsrpBandGroup.MID -> -60
            RsrpBandGroup.HIGH -> -65
            RsrpBandGroup.UNKNOWN -> Int.MAX_VALUE
        }
    }

    /** Penalises globally implausible overlap between different PCI angular sectors. */
    private fun pciOverlapPenalty(candidate: Point, points: List<ObservationPoint>): Double {
        val intervals = pciAngularIntervals(points, candidate)
        if (intervals.size < 2) return 0.0
        var penalty = 0.0
        for (firstIndex in intervals.indices) {
            for (secondIndex in firstIndex + 1 until intervals.size) {
                val first = intervals[firstIndex]
                val second = intervals[secondIndex]
                // Only PCIs with a summed weight of at least 0.8 are compared.
                if (first.support < MIN_PCI_INTERVAL_SUPPORT || second.support < MIN_PCI_INTERVAL_SUPPORT) continue
                val overlap = first.halfWidthDegrees + second.halfWidthDegrees -
                    angularDistanceDegrees(first.centerDegrees, second.centerDegrees)
                val angularExcess = overlap - PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES
                if (angularExcess <= 0.0) continue
                val normalised = angularExcess / PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES
                // Example: half-widths of 60 degrees with centres 60 apart overlap by 60, which is
                // 30 beyond tolerance, so normalised 1. With a smaller support of 1.5 the penalty
                // is 5 × 0.5 × 1 = 2.5; the normalised term caps at 9 and the total at 45.
                penalty += 5.0 * minOf(1.0, minOf(first.support, second.support) / 3.0) *
                    minOf(9.0, normalised * normalised)
            }
        }
        return minOf(penalty, MAX_PCI_OVERLAP_PENALTY)
    }

    /**
     * Returns the largest overlap in degrees between qualified PCI sectors seen from the
     * candidate, or 0 when none overlap.
     */
    private fun sectorOverlapDegrees(
        points: List<ObservationPoint>,
        candidate: Point
    ): Double {
        val intervals = pciAngularIntervals(points, candidate)
        var maximumOverlap = 0.0
        for (firstIndex in intervals.indices) {
            for (secondIndex in firstIndex + 1 until intervals.size) {
                val first = intervals[firstIndex]
                val second = intervals[secondIndex]
                if (first.support >= MIN_PCI_INTERVAL_SUPPORT && second.support >= MIN_PCI_INTERVAL_SUPPORT) {
                    maximumOverlap = max(
                        maximumOverlap,
                        first.halfWidthDegrees + second.halfWidthDegrees -
                            angularDistanceDegrees(first.centerDegrees, second.centerDegrees)
                    )
                }
            }
        }
        return maximumOverlap.coerceAtLeast(0.0)
    }

    /**
     * Builds one sector per PCI as seen from the candidate: the centre is the circular mean
     * bearing, and the half-width is the 80th-percentile angular deviation plus 18 degrees,
     * clamped to 60..105.
     */
    private fun pciAngularIntervals(
        points: List<ObservationPoint>,
        candidate: Point
    ): List<PciAngularInterval> {
        return points
            .groupBy { it.source.pci }
            .mapNotNull { (pci, pciPoints) ->
                val bearings = pciPoints.map { point ->
                    bearingDegrees(
                        point.point.x - candidate.x,
                        point.point.y - candidate.y
                    )
                }
                val center = circularMean(bearings) ?: return@mapNotNull null
                val residuals = bearings.map { angularDistanceDegrees(it, center) }.sorted()
                // Example: sorted deviations 0, 5, 10, 20 and 40 pick index 3, giving 20 + 18 =
                // 38, which is clamped up to 60.
                val estimatedHalfWidth = residuals[(residuals.lastIndex * 8 / 10).coerceAtLeast(0)] + 18.0
                val halfWidth = estimatedHalfWidth.coerceIn(
                    MIN_PCI_ANGULAR_HALF_WIDTH_DEGREES,
                    MAX_PCI_ANGULAR_HALF_WIDTH_DEGREES
                )
                PciAngularInterval(
                    pci = pci,
                    centerDegrees = center,
                    halfWidthDegrees = halfWidth,
                    support = pciPoints.sumOf { it.evidenceWeight }
                )
            }
    }

    /**
     * Returns the absolute residual at the 80th-percentile index, a spread measure that ignores
     * the worst fifth; e.g. five residuals use index 3.
     */
    private fun robustResidualMeters(residuals: List<Double>): Double {
        if (residuals.isEmpty()) return 0.0
        val sorted = residuals.map { abs(it) }.sorted()
        return sorted[sorted.lastIndex * 8 / 10]
    }

    /**
     * Longitude scale at the equator; the local frame multiplies it by the cosine of the origin
     * latitude.
     */
    private const val METERS_PER_DEGREE_LONGITUDE = 111_320.0
    /**
     * Cell size used in estimateConfidence and satisfiesPublishedTaConstraints.
     */
    private const val LOCAL_GRID_METERS = 39.0
    private const val MIN_CONSTRAINT_SUPPORT_CELLS = 2
    private const val MIN_CONSTRAINT_SUPPORT_WEIGHT_RATIO = 0.78

    /**
     * Shifts RSRP so readings from different band groups compare on one scale: −4 dB for LOW and
     * +1 dB for HIGH.
     */
    private fun bandRsrpNormalisationDb(earfcn: Int): Int = when (bandGroupFor(earfcn)) {
        RsrpBandGroup.LOW -> -4
        RsrpBandGroup.HIGH -> 1
        RsrpBandGroup.MID, RsrpBandGroup.UNKNOWN -> 0
    }

    /**
     * The listed EARFCN ranges map to LOW or HIGH; any other non-negative EARFCN is MID, and a
     * negative one is UNKNOWN.
     */
    private fun bandGroupFor(earfcn: Int): RsrpBandGroup = when {
        earfcn in 3_450..3_799 || earfcn in 9_210..9_659 -> RsrpBandGroup.LOW
        earfcn in 2_750..3_449 || earfcn in 37_750..38_249 || earfcn in 39_650..41_589 -> RsrpBandGroup.HIGH
        earfcn >= 0 -> RsrpBandGroup.MID
        else -> RsrpBandGroup.UNKNOWN
    }

    /**
     * Multiplies four factors: mean evidence weight, spatial spread over 39 m cells and PCIs,
     * residual fit and sector separation, then clamps the product to 0.02..1.
     */
    private fun estimateConfidence(
        points: List<ObservationPoint>,
        residuals: List<Double>,
        sectorOverlapDegrees: Double,
    ): Float {
        val weights = points.map { it.evidenceWeight.coerceIn(0.08, 1.80) }
        val meanWeight = weights.average() / 1.35
        val cells = points.map { point ->
            val xCell = (point.point.x / LOCAL_GRID_METERS).toInt()
            val yCell = (point.point.y / LOCAL_GRID_METERS).toInt()
            "$xCell:$yCell"
        }
            .toSet()
            .size
        val pcis = points.map { it.source.pci }.toSet().size
        // Example: five or more cells and three PCIs give 1 × (0.72 + 0.27) = 0.99; with a mean
        // weight of 1.0 (0.74 after dividing by 1.35) and zero residual, confidence is about 0.73.
        val spatialSpread = (cells / 5.0).coerceAtMost(1.0) * (0.72 + min(0.28, pcis * 0.09))
        val residualFit = exp(-robustResidualMeters(residuals) / 85.0)
        // Overlap beyond 30 degrees drops this factor to 0.32 at once and lower with more overlap;
        // e.g. 60 degrees gives 0.16, never below 0.08.
        val sectorSeparationFit = if (sectorOverlapDegrees <= MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES) {
            1.0
        } else {
            (0.32 / (1.0 + (sectorOverlapDegrees - MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES) / MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES)).coerceAtLeast(0.08)
        }
        return (meanWeight.coerceIn(0.05, 1.0) * spatialSpread * residualFit * sectorSeparationFit)
            .coerceIn(0.02, 1.0)
            .toFloat()
    }

    /**
     * Weight of one sample in 0.08..2.4: the accuracy class times TA freshness times the
     * nearby-RSRP bonus.
     */
    internal fun observationEvidenceWeight(observation: StationEstimationObservation): Double {
        val accuracy = observation.accuracyMeters ?: 25f
        val accuracyFactor = when {
            accuracy <= 12f -> 1.0
            accuracy <= 20f -> 0.72
            accuracy <= 30f -> 0.42
            else -> 0.12
        }
        // A stale TA keeps 0.18 to 0.40 of its weight as it ages, or 0.52 to 0.88 when fast-stale;
        // e.g. 25 m accuracy (0.42) with a slow TA 36 s old (0.29) gives 0.122.
        val taFactor = if (observation.isTimingAdvanceFresh) {
            1.0
        } else if (isFastStaleTimingAdvance(observation)) {
            (0.52 + staleTaProgress(observation) * 0.36)
        } else {
            (0.18 + staleTaProgress(observation) * 0.22)
        }
        val nearRsrp = observation.auxiliaryRsrp?.let { nearRsrp ->
            observation.auxiliaryRsrpEarfcn?.let { earfcn ->
                when (nearbyEvidence(
                    nearRsrp,
                    earfcn,
                    observation.timingAdvance,
                    observation.accuracyMeters,
                )) {
                    NearbyEvidence.ULTRA_NEAR -> 2.15
                    NearbyEvidence.VERY_NEARBY_TA0 -> 1.55
                    NearbyEvidence.VERY_NEARBY_TA1 -> 1.38
                    NearbyEvidence.NEARBY -> 1.16
                    NearbyEvidence.NONE -> 1.0
                }
            }
        } ?: 1.0
        // Example: 10 m accuracy, a fresh TA and VERY_NEARBY_TA0 give 1.55.
        return (accuracyFactor * taFactor * nearRsrp).coerceIn(0.08, 2.40)
    }

    /**
     * Returns the two intersection points of circles around two samples; none when the centres are
     * within 1 m, the circles are apart, or one lies inside the other.
     */
    private fun circleIntersections(
        first: ObservationPoint,
        firstRadiusMeters: Double,
        second: ObservationPoint,
        secondRadiusMeters: Double,
    ): List<Point> {
        val dx = second.point.x - first.point.x
        val dy = second.point.y - first.point.y
        val distance = hypot(dx, dy)
        if (distance < 1.0 || distance > firstRadiusMeters + secondRadiusMeters ||
            distance < kotlin.math.abs(firstRadiusMeters - secondRadiusMeters)
        ) {
            return emptyList()
        }
        // a is the distance from the first centre along the centre line to the chord; e.g. two 78
        // m circles 100 m apart give a = 50 and height √(6084 − 2500) ≈ 59.9.
        val a = (
            firstRadiusMeters * firstRadiusMeters -
                secondRadiusMeters * secondRadiusMeters +
                distance * distance
            ) / (2.0 * distance)
        val heightSquared = firstRadiusMeters * firstRadiusMeters - a * a
        if (heightSquared < 0.0) return emptyList()
        val centerX = first.point.x + a * dx / distance
        val centerY = first.point.y + a * dy / distance
        val height = sqrt(heightSquared)
        val offsetX = -dy * height / distance
        val offsetY = dx * height / distance
        return listOf(
            Point(centerX + offsetX, centerY + offsetY),
            Point(centerX - offsetX, centerY - offsetY),
        )
    }

    /**
     * A bearing counts only at 3 km/h or more; an unknown speed counts as stationary.
     */
    private fun reliableHeading(observation: StationEstimationObservation): Float? {
        val bearing = observation.bearingDegrees ?: return null
        return bearing.takeIf { (observation.speedKmh ?: 0f) >= MAX_STATIONARY_SPEED_KMH }
    }

    private fun circularMean(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sinSum = values.sumOf { kotlin.math.sin(Math.toRadians(it)) }
        val cosSum = values.sumOf { kotlin.math.cos(Math.toRadians(it)) }
        // Null only when both sums are exactly zero; otherwise the mean is normalised to 0..360.
        if (sinSum == 0.0 && cosSum == 0.0) return null
        return (Math.toDegrees(kotlin.math.atan2(sinSum, cosSum)) + 360.0) % 360.0
    }

    private fun bearingDegrees(eastMeters: Double, northMeters: Double): Double {
        // atan2 of east over north gives a compass bearing clockwise from north in 0..360; e.g.
        // due east is 90.
        return (Math.toDegrees(kotlin.math.atan2(eastMeters, northMeters)) + 360.0) % 360.0
    }

    private fun angularDistanceDegrees(first: Double, second: Double): Double {
        // Smallest angle between two bearings, 0..180; e.g. 350 and 10 give 20.
        return kotlin.math.abs(((first - second + 540.0) % 360.0) - 180.0)
    }

    private fun longitudeMeters(deltaLongitude: Double, latitude: Double): Double =
        deltaLongitude * METERS_PER_DEGREE_LONGITUDE * cos(Math.toRadians(latitude))

    /**
     * Negative when inside the inner ring, positive beyond the outer ring, and 0 within the band
     * or without TA geometry.
     */
    private fun rangeResidual(distanceMeters: Double, observation: ObservationPoint): Double {
        if (!observation.usesTimingAdvanceGeometry) return 0.0
        return when {
            distanceMeters < observation.minimumRadiusMeters ->
                distanceMeters - observation.minimumRadiusMeters
            distanceMeters > observation.maximumRadiusMeters ->
                distanceMeters - observation.maximumRadiusMeters
            else -> 0.0
        }
    }

    private fun evenlySpacedIndexes(size: Int, maxCount: Int): List<Int> {
        // Example: 100 items capped at 12 give 0, 9, 18, …, 99, always including both ends.
        if (size <= maxCount) return (0 until size).toList()
        return (0 until maxCount).map { index -> index * (size - 1) / (maxCount - 1) }.distinct()
    }

    /**
     * Widest pairwise angular distance, 0 for fewer than two values.
     */
    private fun angularSpanDegrees(values: List<Double>): Double {
        var span = 0.0
        for (first in values.indices) {
            for (second in first + 1 until values.size) {
                span = maxOf(span, angularDistanceDegrees(values[first], values[second]))
            }
        }
        return span
    }

    /**
     * How far a position lies outside a sample's TA band; 0 inside it or when the sample has no TA
     * geometry.
     */
    private fun distanceOutsideTaBucketMeters(
        latitude: Double,
        longitude: Double,
        observation: StationEstimationObservation,
    ): Double {
        val range = timingAdvanceRange(observation)
        if (!range.usesTimingAdvanceGeometry) return 0.0
        val distance = approximateDistanceMeters(
            latitude,
            longitude,
            observation.latitude,
            observation.longitude,
        )
        return when {
            distance < range.minimumMeters -> range.minimumMeters - distance
            distance > range.maximumMeters -> distance - range.maximumMeters
            else -> 0.0
        }
    }

    /**
     * Flat-earth distance that uses the mean latitude for the longitude scale.
     */
    private fun approximateDistanceMeters(
        firstLatitude: Double,
        firstLongitude: Double,
        secondLatitude: Double,
        secondLongitude: Double,
    ): Double {
        val averageLatitude = (firstLatitude + secondLatitude) / 2.0
        return hypot(
            longitudeMeters(secondLongitude - firstLongitude, averageLatitude),
            latitudeMeters(secondLatitude - firstLatitude),
        )
    }

    /**
     * Mean distance outside TA bands over samples with TA geometry; infinity when there is no
     * position or no such sample.
     */
    private fun fitErrorMeters(
        estimate: StationPositionEstimate,
        observations: List<StationEstimationObservation>,
    ): Double {
        val latitude = estimate.latitude ?: return Double.POSITIVE_INFINITY
        val longitude = estimate.longitude ?: return Double.POSITIVE_INFINITY
        val withGeometry = observations.filter { timingAdvanceRange(it).usesTimingAdvanceGeometry }
        if (withGeometry.isEmpty()) return Double.POSITIVE_INFINITY
        return withGeometry
            .map { distanceOutsideTaBucketMeters(latitude, longitude, it) }
            .average()
    }

    /**
     * Accepts a candidate when TA-fitting samples cover enough independent evidence. At least two
     * units (rounded 39 m cell plus PCI) must hold a sample within 1 m of its band, and their
     * strongest weights must reach 78 % of the total. Every hard-nearby sample needs a fitting
     * sample with a TA within one step in its unit, and the weak-RSRP exclusion must hold.
     */
    private fun satisfiesPublishedTaConstraints(
        candidate: Point,
        points: List<ObservationPoint>,
        residuals: List<Double>,
    ): Boolean {
        val indexed = points.withIndex()
            .filter { (_, point) -> point.usesTimingAdvanceGeometry }
        // Fewer than two TA samples cannot meet the two-unit rule.
        if (indexed.size < 2) return false
        // Indices from withIndex are kept so that residuals, computed over all points, can be
        // looked up.
        val evidenceUnits = indexed.groupBy { (_, point) ->
            TaConstraintEvidenceCell(
                Math.rint(point.point.x / LOCAL_GRID_METERS).toLong(),
                Math.rint(point.point.y / LOCAL_GRID_METERS).toLong(),
                point.source.pci,
            )
        }.values
        val totalSupportWeight = evidenceUnits.sumOf { unit ->
            unit.maxOf { (_, point) -> point.evidenceWeight }
        }
        var strongCells = 0
        var strongSupportWeight = 0.0
        evidenceUnits.forEach { unit ->
            val strong = unit.filter { (componentIndex, _) ->
                kotlin.math.abs(residuals[componentIndex]) <= TA_GEOMETRY_EPSILON_METERS
            }
            if (strong.isEmpty()) return@forEach
            strongCells += 1
            strongSupportWeight += strong.maxOf { (_, point) -> point.evidenceWeight }
        }
        if (strongCells < MIN_CONSTRAINT_SUPPORT_CELLS) return false
        // Example: three units of weight 1.0 need 2.34 of fitting weight, so all three must fit.
        if (strongSupportWeight < totalSupportWeight * MIN_CONSTRAINT_SUPPORT_WEIGHT_RATIO) {
            return false
        }

        // Every hard-nearby observation needs a fitting observation in the same
        // evidence cell whose timing advance is within one step of its own.
        evidenceUnits.forEach { unit ->
            val nearbyUnits = unit.filter { (_, point) -> isHardNearbyObservation(point.source) }
            if (nearbyUnits.isEmpty()) return@forEach
            val supported = nearbyUnits.all { (_, nearbyPoint) ->
                unit.any { (componentIndex, point) ->
                    kotlin.math.abs(residuals[componentIndex]) <= TA_GEOMETRY_EPSILON_METERS &&
                        kotlin.math.abs(point.source.timingAdvance - nearbyPoint.source.timingAdvance) <= 1
                }
            }
            if (!supported) return false
        }
        return satisfiesWeakRsrpNearExclusion(candidate, points)
    }

    /**
     * Same step as TIMING_ADVANCE_STEP_METERS, used by timingAdvanceUpperBoundMeters.
     */
    private const val METERS_PER_TA_UNIT = 78.0

    // Drops a slow-moving sample that jumps away while its neighbours stay close together.
    private fun discardTransientGpsBounces(
        observations: List<StationEstimationObservation>
    ): List<StationEstimationObservation> {
        // Fewer than three samples have no middle sample to test.
        if (observations.size < 3) return observations
        val sorted = observations.sortedBy { it.capturedAtMillis }
        return sorted.filterIndexed { index, observation ->
            val previous = sorted.getOrNull(index - 1)
            val next = sorted.getOrNull(index + 1)
            // The first and last samples are always kept.
            if (previous == null || next == null) return@filterIndexed true
            val speed = observation.speedKmh ?: 0f
            val slowGap =
                speed < MAX_STATIONARY_SPEED_KMH &&
                    (next.capturedAtMillis - previous.capturedAtMillis).let { it in 1L..MAX_GPS_BOUNCE_WINDOW_MILLIS }
            val neighborsAgree =
                approximateDistanceMeters(
                    previous.latitude,
                    previous.longitude,
                    next.latitude,
                    next.longitude
                ) <= GPS_BOUNCE_RETURN_METERS
            val itemWasBounce =
                minOf(
                    approximateDistanceMeters(
                        previous.latitude,
                        previous.longitude,
                        observation.latitude,
                        observation.longitude
                    ),
                    approximateDistanceMeters(
                        observation.latitude,
                        observation.longitude,
                        next.latitude,
                        next.longitude
                    )
                ) >= GPS_BOUNCE_JUMP_METERS
            // A sample is dropped only when all three conditions hold: it moves below 3 km/h
            // (unknown speed as 0) with neighbours 1 ms to 20 s apart, the neighbours lie within
            // 24 m of each other, and it is at least 42 m from both. E.g. a slow sample 50 m from
            // neighbours that are 10 m apart is dropped.
            !slowGap || !neighborsAgree || !itemWasBounce
        }
    }

    private fun latitudeMeters(deltaLatitude: Double): Double = deltaLatitude * METERS_PER_DEGREE_LATITUDE

    /**
     * Strength class of band-normalised RSRP: 1.0 at −76 dBm or above, falling to 0.08 below −84.
     */
    private fun rsrpStrength(equivalentRsrp: Int): Double = when {
        equivalentRsrp >= -76 -> 1.0
        equivalentRsrp >= -80 -> 0.6
        equivalentRsrp >= -84 -> 0.28
        else -> 0.08
    }

    /**
     * Same outer radius as timingAdvanceRange gives for a fresh TA; negative values such as −1
     * give 0.
     */
    private fun timingAdvanceUpperBoundMeters(timingAdvance: Int): Double =
        when {
            timingAdvance == 0 -> METERS_PER_TA_UNIT
            timingAdvance > 0 -> timingAdvance * METERS_PER_TA_UNIT * TA_MAX_DISTANCE_MULTIPLIER
            else -> 0.0
        }

    /**
     * Bucket key for thinning in representativeObservations.
     */
    private data class EvidenceCellKey(
        val latitudeCell: Long,
        val longitudeCell: Long,
        val pci: Int,
        val timingAdvance: Int,
        val headingCell: Int
    )

    /**
     * improvement is the drop in mean fit error in metres for ordinary splits, and at least 1 for
     * hard-nearby anchor and one-sided splits.
     */
    private data class LocationSplit(
        val groups: List<List<StationEstimationObservation>>,
        val improvement: Float
    )

    /**
     * Neighbour reading placed in the site's local metre frame.
     */
    private data class NeighborPoint(
        val earfcn: Int,
        val pci: Int,
        val rsrp: Int,
        val point: Point
    )

    /**
     * Terms precomputed per EARFCN/PCI for neighborSignalScore.
     */
    private data class NeighborScoreCell(
        val trendPairs: List<NeighborTrendPair>,
        val strong: List<NeighborPoint>,
        val independentWeak: List<NeighborPoint>
    )

    /**
     * weight lies in 0..1.
     */
    private data class NeighborTrendPair(
        val stronger: NeighborPoint,
        val weaker: NeighborPoint,
        val weight: Double
    )

    /**
     * Sample in the local frame with its TA band radii; without TA geometry the radii are 0 and
     * Double.MAX_VALUE.
     */
    private data class ObservationPoint(
        val source: StationEstimationObservation,
        val point: Point,
        val minimumRadiusMeters: Double,
        val maximumRadiusMeters: Double,
        val usesTimingAdvanceGeometry: Boolean,
        val gpsSigmaMeters: Double,
        val evidenceWeight: Double
    )

    /**
     * Local coordinates in metres, x east and y north of the solve's origin.
     */
    @VisibleForTesting
    internal data class Point(
        val x: Double,
        val y: Double,
    )

    /**
     * equivalentRsrp is band-normalised, and staleProgress runs from 0 to 1.
     */
    private data class RsrpObservation(
        val point: ObservationPoint,
        val equivalentRsrp: Int,
        val staleProgress: Double,
        val fastStaleTimingAdvance: Boolean,
        val nearbyEvidence: NearbyEvidence,
    )

    /**
     * halfWidthDegrees stays within 60..105; support is the PCI's summed evidence weight.
     */
    private data class PciAngularInterval(
        val pci: Int,
        val centerDegrees: Double,
        val halfWidthDegrees: Double,
        val support: Double,
    )

    /**
     * When usesTimingAdvanceGeometry is false, the range does not constrain position.
     */
    private data class TaRange(
        val minimumMeters: Double,
        val maximumMeters: Double,
        val usesTimingAdvanceGeometry: Boolean,
    )

    /**
     * support is the capped per-PCI weight plus 0.75 per PCI; distinctPciCount is the number of
     * PCIs among the supporting samples.
     */
    @VisibleForTesting
    internal data class TaConsensusModel(
        val observations: List<StationEstimationObservation>,
        val support: Double,
        val distinctPciCount: Int,
    )

    /**
     * Key for rounded 39 m cells per PCI in satisfiesPublishedTaConstraints.
     */
    private data class TaConstraintEvidenceCell(
        val xCell: Long,
        val yCell: Long,
        val pci: Int,
    )
}
