package tw.quaverio.telecom

object StationPositionEstimator {
    private const val CONSENSUS_FALLBACK_MAX_CONFIDENCE = 0.32f
    private const val CONSENSUS_FALLBACK_MIN_UNCERTAINTY_METERS = 110.0f
    private const val CONSENSUS_SEED_BEARING_STEP_DEGREES = 30
    const val CURRENT_SOLVER_REVISION = 4
    private const val DIRECTIONAL_CANDIDATE_STEP_DEGREES = 15
    private const val DOMINANT_PCI_COMPONENT_RATIO = 1.5
    private const val EVIDENCE_GRID_METERS = 39.0
    private const val FAR_LOCATION_SEPARATION_METERS = 600.0
    private const val FAST_STALE_TA_SPEED_KMH = 20.0f
    private const val GPS_BOUNCE_JUMP_METERS = 42.0
    private const val GPS_BOUNCE_RETURN_METERS = 24.0
    private const val HARD_NEARBY_SEED_BEARING_STEP_DEGREES = 15
    private const val HINTED_LOCATION_SEPARATION_METERS = 140.0
    private const val HINTED_SPLIT_FIT_RATIO = 0.78
    private const val HINTED_SPLIT_IMPROVEMENT_METERS = 25.0
    private const val LATEST_EPOCH_GAP_MILLIS = 300_000L
    private const val MAX_ACCEPTABLE_PCI_OVERLAP_DEGREES = 30.0
    private const val MAX_CONSENSUS_FALLBACK_MODELS = 12
    private const val MAX_CONSENSUS_MODELS_PER_SPLIT = 8
    private const val MAX_CONSENSUS_SEED_OBSERVATIONS = 24
    private const val MAX_CONSENSUS_SUPPORT_PER_PCI = 2.6
    private const val MAX_DIRECTIONAL_CANDIDATE_SEEDS = 8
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
    private const val MAX_PHYSICAL_LOCATIONS_PER_ENB = 4
    private const val MAX_REPRESENTATIVE_OBSERVATIONS_PER_SITE = 120
    private const val MAX_RSRP_ASSIST_ACCURACY_METERS = 12.0f
    private const val MAX_RSRP_PAIRWISE_PENALTY = 1.2
    private const val MAX_SPLIT_SITE_FIT_ERROR_METERS = 160.0
    private const val MAX_STATIONARY_SPEED_KMH = 3.0f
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
    private const val PCI_NAMESPACE_SIZE = 504
    private const val RSRP_NEARBY_RANGE_SLACK_METERS = 39.0
    private const val SAME_PCI_COMPONENT_MARGIN_METERS = 120.0
    private const val STALE_TA_GRACE_MILLIS = 12_000L
    private const val STALE_TA_MAX_WEIGHT_MILLIS = 60_000L
    private const val TA_CONSENSUS_TOLERANCE_METERS = 0.0
    private const val TA_GEOMETRY_EPSILON_METERS = 1.0
    private const val TA_MAX_DISTANCE_MULTIPLIER = 1.85
    private const val TA_METERS = 78.0
    private const val ULTRA_STRONG_RSRP_RADIUS_METERS = 39.0
    private const val VERY_WEAK_RSRP_EXCLUSION_DBM = -98
    private const val VERY_WEAK_RSRP_MINIMUM_DISTANCE_METERS = 312.0
    private const val WEAK_RSRP_DISTANCE_TOLERANCE_METERS = 39.0
    private const val WEAK_RSRP_EXCLUSION_DBM = -92
    private const val WEAK_RSRP_MINIMUM_DISTANCE_METERS = 156.0

    fun estimate(
        observations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation> = emptyList(),
        knownCells: List<KnownStationCell> = emptyList(),
    ): List<StationPositionEstimate> =
        discardTransientGpsBounces(observations)
            .filter {
                // A timing advance from 0 to 25 counts as published. A missing one (-1) is kept
                // only when RSRP is ultra strong. A null accuracy counts as 0, so fixes without
                // accuracy pass the 30 m limit.
                val hasPublishedTiming = it.timingAdvance in (0..MAX_ESTIMATION_TIMING_ADVANCE)
                val hasUltraStrongAnonymousRsrp = it.timingAdvance == MISSING_TIMING_ADVANCE && isUltraStrongRsrp(it)
                (hasPublishedTiming || hasUltraStrongAnonymousRsrp) &&
                    it.pci in 0..503 &&
                    it.enb > 0 &&
                    (it.accuracyMeters ?: 0f) <= 30f
            }
            .groupBy { it.plmn to it.enb }
            .flatMap { (siteKey, values) ->
                val plmn = siteKey.first
                val enb = siteKey.second
                val matchedNeighbors = matchNeighborSignals(plmn, enb, values, neighborSignals, knownCells)
                val fullEstimates = estimateEnb(
                    plmn = plmn,
                    enb = enb,
                    observations = representativeObservations(
                        isolateContradictorySamePciComponents(values),
                    ),
                    neighborSignals = matchedNeighbors,
                )
                // The newest PCI is taken from the raw eNB samples, before contradictory same-PCI
                // components are isolated.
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
                    // A re-solve needs at least two samples from the latest epoch. Otherwise only
                    // the full-history estimates remain.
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
                // Estimates from the latest epoch are added to, not swapped for, the full-history
                // ones.
                fullEstimates + recentEstimates
            }
            .sortedByDescending { it.rank }
            .toList()

    private fun latestContinuousObservationEpoch(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        // With fewer than two samples there is no gap to test, so the input comes back unsorted
        // and as is.
        if (observations.size < 2) return observations
        // Sorting by capture time is needed because the input order is not relied on.
        val sorted = observations.sortedBy { it.capturedAtMillis }
        var start = sorted.lastIndex
        // Walk back from the newest sample while each gap is at most 300000 ms. For times 0,
        // 400000, 500000 and 700000 ms, the 400000 ms gap stops the walk, so the last three
        // samples are returned.
        while (start > 0 &&
            sorted[start].capturedAtMillis - sorted[start - 1].capturedAtMillis <=
            LATEST_EPOCH_GAP_MILLIS
        ) {
            start -= 1
        }
        return sorted.subList(start, sorted.size)
    }

    private fun matchNeighborSignals(
        plmn: String?,
        enb: Long,
        servingObservations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation>,
        knownCells: List<KnownStationCell>,
    ): List<NeighborSignalObservation> {
        // Without a plmn no known cell can be matched, so no neighbors are used.
        if (plmn == null || neighborSignals.isEmpty()) return emptyList()
        // Serving samples join the known cells as anchors. A null plmn becomes empty there, and
        // the plmn filter then drops those rows.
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
                it.plmn == plmn &&
                    it.latitude != null &&
                    it.longitude != null
            }.groupBy { it.earfcn to it.pci }

        return neighborSignals.mapNotNull { signal ->
            if (signal.plmn != plmn) return@mapNotNull null
            val candidates = known[signal.earfcn to signal.pci].orEmpty()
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
            val selectedDistance = distanceByEnb[enb] ?: return@mapNotNull null
            // Accept the neighbor only if this eNB's nearest anchor is within 1200 m and no other
            // eNB sharing the EARFCN and PCI is within that distance plus 300 m. With this eNB at
            // 500 m, another at 750 m rejects the signal and one at 850 m keeps it.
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

    private fun neighborsForGroup(
        group: List<StationEstimationObservation>,
        allGroups: List<List<StationEstimationObservation>>,
        neighbors: List<NeighborSignalObservation>,
    ): List<NeighborSignalObservation> =
        neighbors.filter { neighbor ->
            val ownerDistance = distanceToGroup(neighbor, group)
            // A neighbor belongs to a group only if it is within 1200 m of that group and every
            // other group is more than 200 m farther away. Groups are compared by reference, so an
            // equal list that is a different object still counts as "other".
            ownerDistance <= MAX_NEIGHBOR_ANCHOR_DISTANCE_METERS &&
                allGroups.none { other ->
                    other !== group &&
                        distanceToGroup(neighbor, other) <=
                        ownerDistance + NEIGHBOR_GROUP_MARGIN_METERS
                }
        }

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
}
