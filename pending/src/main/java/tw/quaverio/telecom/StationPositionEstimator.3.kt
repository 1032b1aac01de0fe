package tw.quaverio.telecom

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max

object StationPositionEstimator {

    private fun independentSupport(
        observations: List<StationEstimationObservation>
    ): Double {
        // Observations sharing a ~39 m grid cell and TA count once, with their strongest weight.
        val cellWeights = observations.groupBy { observation ->
            val latitudeBucket = floor(observation.latitude * 110_540.0 / 39.0).toLong()
            // Scaling by cos(latitude) keeps cells about 39 m wide east-west; at latitude 60 a
            // degree of longitude spans about 55,270 m.
            val longitudeBucket = floor(
                observation.longitude * 110_540.0 * cos(Math.toRadians(observation.latitude)) / 39.0
            ).toLong()
            "$latitudeBucket:$longitudeBucket:${observation.timingAdvance}"
        }.values.sumOf { group -> group.maxOf(::observationEvidenceWeight).toDouble() }
        return cellWeights
    }

    /**
     * Uses the same cell key as independentSupport but counts cells instead of summing weights.
     */
    private fun independentCellCount(
        observations: List<StationEstimationObservation>
    ): Int = observations.map { observation ->
        val latitudeBucket = floor(observation.latitude * 110_540.0 / 39.0).toLong()
        val longitudeBucket = floor(
            observation.longitude * 110_540.0 * cos(Math.toRadians(observation.latitude)) / 39.0
        ).toLong()
        "$latitudeBucket:$longitudeBucket:${observation.timingAdvance}"
    }.distinct().size

    private fun samePciMaximumSeparationMeters(
        first: StationEstimationObservation,
        second: StationEstimationObservation
    ): Double {
        val localizationError =
            (first.accuracyMeters ?: 25f).toDouble() + (second.accuracyMeters ?: 25f).toDouble()
        // Widest gap two observations of one site can show: both TA ranges,
        // both location errors and a fixed model allowance.
        val modelAllowance = 120.0
        return timingAdvanceUpperBoundMeters(first.timingAdvance) +
            timingAdvanceUpperBoundMeters(second.timingAdvance) +
            localizationError +
            modelAllowance
    }

    private fun splitPhysicalLocations(
        observations: List<StationEstimationObservation>
    ): List<List<StationEstimationObservation>> {
        val groups = mutableListOf(observations)
        // Each pass turns one group into two, so the result holds at most four groups; it stops
        // early when no group splits.
        while (groups.size < 4) {
            // Replace the group whose best split gains the most by its two parts.
            val best = groups.mapIndexedNotNull { index, group ->
                trySplit(group)?.let { candidate -> index to candidate }
            }.maxByOrNull { it.second.improvement } ?: break
            groups.removeAt(best.first)
            groups += best.second.groups
        }
        return groups
    }

    private fun trySplit(
        observations: List<StationEstimationObservation>
    ): LocationSplit? {
        // Fewer than four observations cannot yield two sides of two each.
        if (observations.size < 4) return null
        val global = estimateSite(StationEstimateKey(null, 0L, 0), observations, false)
        if (!global.hasPosition) return null
        val globalError = fitErrorMeters(global, observations)
        val hasTimingAdvance = observations.any { it.cell >= 5 }
        // True when more than four distinct PCIs are present.
        val hasSharedPci = observations.map { it.pci }.distinct().size > 4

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
                    // Pairs whose seed has no position add no candidate.
                    val seedLatitude = seed.latitude ?: return@forEach
                    val seedLongitude = seed.longitude ?: return@forEach
                    val mainGroup = observations.filter { observation ->
                        distanceOutsideTaBucketMeters(seedLatitude, seedLongitude, observation) <=
                            max(120.0, ((observation.accuracyMeters ?: 25f) * 3f).toDouble())
                    }
                    val splitGroup = observations.filterNot { it in mainGroup }
                    add(mainGroup to splitGroup to false)
                }
            }
        }

        // Only a strictly larger improvement replaces the best, so among ties the earlier
        // candidate wins and candidate order matters.
        var best: LocationSplit? = null
        candidates.forEach { (pair, freezeCandidate) ->
            val (mainGroup, splitGroup) = pair
            // Observations with equal capture times count once, keeping the main-group copy; every
            // observation is then reassigned by PCI, so each PCI ends up on exactly one side.
            val combined = (mainGroup + splitGroup).distinctBy { it.capturedAtMillis }
            val mainPcis = mainGroup.map { it.pci }.toSet()
            val cleanMainGroup = combined.filter { it.pci in mainPcis }
            val cleanSplitGroup = combined.filter { it.pci !in mainPcis }
            // Both sides need at least two observations after reassignment.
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
            // Improvement is floored at 1 so an anchored split still ranks even when its anchor
            // fits worse than the unsplit estimate.
            if (mainHasHardNearby != splitHasHardNearby) {
                val anchorHasHardNearby = mainHasHardNearby
                val anchor = (if (anchorHasHardNearby) mainEstimate else splitEstimate)
                    .takeIf { it.hasPosition } ?: return@forEach
                val anchorGroup = if (anchorHasHardNearby) cleanMainGroup else cleanSplitGroup
                val anchorError = fitErrorMeters(anchor, anchorGroup)
                if (anchorError > 160.0) return@forEach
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
                val fresh = constraintsGroup.filter { it.isTimingAdvanceFresh && it.timingAdvance in 0..25 }
                if (fresh.isEmpty() || constraintsGroup.none { observation -> observation.cell >= 5 }) {
                    return@forEach
                }
                // The centre averages every observation on the constraint side, not only the fresh
                // ones.
                val constraintCenterLatitude = constraintsGroup.map { it.latitude }.average()
                val constraintCenterLongitude = constraintsGroup.map { it.longitude }.average()
                if (approximateDistanceMeters(
                        presentLatitude,
                        presentLongitude,
                        constraintCenterLatitude,
                        constraintCenterLongitude
                    ) < 600.0
                ) {
                    return@forEach
                }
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
            // Errors are weighted by group size: 6 observations at 40 m and 2 at 100 m give (240 +
            // 200) / 8 = 55 m.
            val weightedSplitError =
                (cleanMainGroup.size * mainError + cleanSplitGroup.size * splitError) /
                    (cleanMainGroup.size + cleanSplitGroup.size)
            val separation = approximateDistanceMeters(
                mainLatitude,
                mainLongitude,
                splitLatitude,
                splitLongitude
            )

            // && binds tighter than ||, so the tighter 140 m threshold applies only when some
            // observation has cell >= 5, whether via a frozen candidate or more than four distinct
            // PCIs.
            val separationThreshold =
                if (freezeCandidate && hasTimingAdvance || hasSharedPci && hasTimingAdvance) 140.0 else 180.0
            val hasSideEvidence = hasCompellingNearSiteEvidence(cleanMainGroup) ||
                hasCompellingNearSiteEvidence(cleanSplitGroup)

            // A side with a single PCI needs compelling near-site evidence on either side.
            val mainPciCount = cleanMainGroup.map { it.pci }.distinct().size
            val splitPciCount = cleanSplitGroup.map { it.pci }.distinct().size
            if ((mainPciCount == 1 || splitPciCount == 1) &&
                !hasCompellingNearSiteEvidence(cleanMainGroup) &&
                !hasCompellingNearSiteEvidence(cleanSplitGroup)
            ) return@forEach

            val sharedPciSplit = hasTimingAdvance || hasSharedPci || freezeCandidate

            // Sides 600 m apart always count as separated; closer ones need the
            // threshold plus near-site evidence or a relaxed split context.
            val separated = separation >= 600.0 ||
                separation >= separationThreshold && (hasSideEvidence || sharedPciSplit)
            // With a 200 m global error the weighted error must be at most 156 m in a relaxed
            // context, or 130 m otherwise.
            if (mainError > 160.0 ||
                splitError > 160.0 ||
                !separated ||
                weightedSplitError > globalError * (if (sharedPciSplit) 0.78 else 0.65)
            ) return@forEach

            val improvement = globalError - weightedSplitError
            // Relaxed contexts accept a smaller absolute gain, 25 m instead of 40 m.
            if (improvement < if (sharedPciSplit) 25.0 else 40.0) return@forEach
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

}
