package tw.quaverio.telecom

object StationPositionEstimator {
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
                    observation.timingAdvance in 0..25 &&
                    observation.plmn == plmn &&
                    observation.enb == enb &&
                    observation.pci in knownPcis
            }
            .toList()
        // With fewer than two usable samples there is nothing to contradict, so the stored
        // coordinate is accepted.
        if (relevant.size < 2) return true

        // Bucket samples into roughly 39 m grid cells per PCI.
        val clusters = relevant.groupBy { observation ->
            val localNorth = observation.latitude * 110_540.0
            // East distance is scaled by cos(latitude) because longitude degrees shrink toward the
            // poles.
            val localEast = observation.longitude * 110_540.0 *
                kotlin.math.cos(Math.toRadians(observation.latitude))
            Triple(
                kotlin.math.round(localNorth / 39.0).toLong(),
                kotlin.math.round(localEast / 39.0).toLong(),
                observation.pci,
            )
        }.values
        // When every sample falls in one cell and PCI there is no spatial spread to test against.
        if (clusters.size < 2) return true
        val hardContradictionExists = relevant.any { observation ->
            isHardNearbyObservation(observation) &&
                !storedCoordinateSupports(latitude, longitude, observation)
        }
        // A single hard nearby sample that disagrees rejects the coordinate, whatever the weighted
        // vote would say.
        if (hardContradictionExists) return false

        val total = clusters.sumOf { cluster -> cluster.maxOf(::observationEvidenceWeight) }
        val supported = clusters.sumOf { cluster ->
            cluster
                .filter { observation -> storedCoordinateSupports(latitude, longitude, observation) }
                .maxOfOrNull(::observationEvidenceWeight) ?: 0.0
        }
        // Each cluster counts once, at its strongest sample's weight. For example, cluster weights
        // 1.0, 1.0 and 0.5 give a total of 2.5, so supporting clusters must reach at least 1.95.
        return supported >= total * 0.78
    }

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
        // A 1 m tolerance on both bounds absorbs rounding at the edges of the TA ring.
        return distance >= timingRange.minimumMeters - 1.0 && distance <= timingRange.maximumMeters + 1.0
    }

    private fun estimateEnb(
        plmn: String,
        enb: Long,
        observations: List<StationEstimationObservation>,
        neighborSignals: List<NeighborSignalObservation> = emptyList(),
    ): List<StationPositionEstimate> {
        val groups = splitPhysicalLocations(observations)
        val preciseSites = groups
            .map { group ->
                estimateSite(
                    StationEstimateKey(plmn, enb, cellId = 0),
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
                estimate.copy(key = StationEstimateKey(plmn, enb, cellId = index + 1))
            }
        // Sorting by latitude, then longitude, makes the cellId numbering 1..n depend only on site
        // positions.
        if (preciseSites.isNotEmpty()) return preciseSites

        // No physical site resolved; fall back to the first TA consensus model that yields a position.
        val geometrySample = taConsensusModels(observations)
            .asSequence()
            .filter { model -> hasIndependentSpatialEvidence(model.observations) }
            .sortedByDescending { model -> model.independentSupport }
            .distinctBy { model -> model.observations.map { it.capturedAtMillis }.sorted() }
            .take(12)
            .map { model ->
                estimateSite(
                    StationEstimateKey(plmn, enb, cellId = 1),
                    representativeObservations(model.observations),
                    neighborSignals = neighborsForGroup(
                        group = model.observations,
                        groups = listOf(model.observations),
                        neighbors = neighborSignals,
                    ),
                )
            }
            .firstOrNull { it.hasPosition }
            ?.let { estimate ->
                estimate.copy(
                    uncertaintyMeters = maxOf(estimate.uncertaintyMeters ?: 110f, 110f),
                    confidenceWeight = minOf(estimate.confidenceWeight, 0.32f),
                )
            }
        return geometrySample?.let { listOf(it) }.orEmpty()
    }

    private fun representativeObservations(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        val sorted = observations.sortedBy { it.capturedAtMillis }
        if (sorted.size <= 120) return sorted

        // Keep the strongest sample per grid cell, PCI, TA and bearing sector.
        val spatialBuckets = sorted
            .groupBy { observation ->
                val localNorth = observation.latitude * 110_540.0
                val localEast = observation.longitude * 110_540.0 *
                    kotlin.math.cos(Math.toRadians(observation.latitude))
                EvidenceCellKey(
                    nLat = kotlin.math.floor(localNorth / 39.0).toLong(),
                    nLon = kotlin.math.floor(localEast / 39.0).toLong(),
                    pci = observation.pci,
                    timingAdvance = observation.timingAdvance,
                    bearingBucket = observation.bearingDegrees?.let { bearing -> (bearing / 45f).toInt() } ?: -1,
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

        // The newest sample is always kept, even when it did not win its bucket.
        sorted.lastOrNull()?.let { latest ->
            if (spatialBuckets.none { it.capturedAtMillis == latest.capturedAtMillis }) {
                spatialBuckets += latest
            }
        }
        if (spatialBuckets.size <= 120) {
            return spatialBuckets.sortedBy { it.capturedAtMillis }
        }

        val independentChoices = spatialBuckets
            .groupBy { it.pci }
            .mapNotNull { (_, bucket) -> bucket.maxByOrNull(::observationEvidenceWeight) }
        val remainingBudget = spatialBuckets
            .sortedByDescending { observationEvidenceWeight(it) }
        // Each PCI's strongest sample comes first so every PCI survives the 120 cap, as long as
        // there are at most 120 PCIs. Samples with equal capture times collapse to one.
        return (independentChoices + remainingBudget)
            .distinctBy { it.capturedAtMillis }
            .take(120)
            .sortedBy { it.capturedAtMillis }
    }

    private fun isolateContradictorySamePciComponents(
        observations: List<StationEstimationObservation>,
    ): List<StationEstimationObservation> {
        val result = mutableListOf<StationEstimationObservation>()
        observations.groupBy { it.pci }.values.forEach { group ->
            val freshGroup = group.filter { it.isTimingAdvanceFresh && it.timingAdvance in 0..25 }
            // Fewer than four fresh samples give too little to split, so the group is kept
            // unchanged.
            if (freshGroup.size < 4) {
                result += group
                return@forEach
            }

            // Split the fresh samples into spatially connected components.
            val components = mutableListOf<List<StationEstimationObservation>>()
            val remaining = freshGroup.toMutableSet()
            // Connectivity is transitive: a chain of close samples joins one component even when
            // its ends are far apart.
            while (remaining.isNotEmpty()) {
                val start = remaining.first()
                remaining.remove(start)
                val component = mutableListOf(start)
                val pending = ArrayDeque<StationEstimationObservation>().apply { add(start) }
                while (pending.isNotEmpty()) {
                    val current = pending.removeFirst()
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
            // Here the primary must span at least two independent cells and have at least 1.5
            // times the secondary's support. For example, 3.0 against 2.0 counts as a
            // contradiction, while 2.9 against 2.0 does not.
            val contradictionExists = secondary != null &&
                independentCellCount(primary) >= 2 &&
                !(primarySupport < secondarySupport * 1.50)

            if (contradictionExists) {
                // Drop fresh samples outside the dominant component.
                val primaryFingerprints = primary.toSet()
                // This keeps every stale sample and every sample in the primary component. It
                // drops fresh samples outside it, including fresh ones whose TA lies outside
                // 0..25, since those never entered any component.
                result += group.filterNot { observation ->
                    observation !in primaryFingerprints && observation.isTimingAdvanceFresh
                }
            } else {
                result += group
            }
        }
        return result
    }
}
