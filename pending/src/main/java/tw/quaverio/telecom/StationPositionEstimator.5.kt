package tw.quaverio.telecom

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

object StationPositionEstimator {

    /**
     * Declaration order ranks strength, because the strongest evidence is picked by ordinal; new
     * values must be inserted in rank order.
     */
    private enum class NearbyEvidence {
        NONE,
        NEARBY,
        VERY_NEARBY_TA1,
        VERY_NEARBY_TA0,
        ULTRA_NEAR
    }

    private enum class RsrpBandGroup {
        LOW,
        MID,
        HIGH,
        UNKNOWN
    }

    // Distance covered by one timing-advance step.
    private const val TIMING_ADVANCE_STEP_METERS = 78.0

    /**
     * Null accuracy counts as failing; either a fresh TA of at most 1 or very strong RSRP
     * qualifies.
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
     * Null RSRP, null EARFCN or an unknown band all yield false.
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
     * These thresholds are 5 dB stricter than the very-strong ones, and a fix no better than 12 m
     * is required.
     */
    private fun isUltraStrongRsrp(observation: StationEstimationObservation): Boolean {
        if ((observation.accuracyMeters ?: Float.MAX_VALUE) > 12f) {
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
     * Null speed counts as 0, so it never qualifies; at 20 km/h, 12 s covers about 67 m, close to
     * one TA step.
     */
    private fun isFastStaleTimingAdvance(observation: StationEstimationObservation): Boolean =
        !observation.isTimingAdvanceFresh &&
            observation.timingAdvanceAgeMillis >= 12_000 &&
            (observation.speedKmh ?: 0f) >= 20f

    /**
     * TA n maps to n*78 m up to 1.85 times that, e.g. TA 3 gives 234 to 432.9 m; TA 0 gives 0 to
     * 78 m.
     */
    private fun timingAdvanceRange(observation: StationEstimationObservation): TaRange =
        when {
            // With an unknown (-1) or stale TA, only an ultra-strong RSRP still bounds the distance.
            observation.timingAdvance == -1 && isUltraStrongRsrp(observation) ->
                TaRange(0.0, 39.0, usesTimingAdvanceGeometry = true)
            // An unknown TA without ultra-strong RSRP is unbounded and has no TA geometry, so it
            // never seeds candidates.
            observation.timingAdvance == -1 ->
                TaRange(0.0, Double.MAX_VALUE, usesTimingAdvanceGeometry = false)
            !observation.isTimingAdvanceFresh && isUltraStrongRsrp(observation) ->
                TaRange(0.0, 39.0, usesTimingAdvanceGeometry = true)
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
                    1.85 * (observation.timingAdvance * TIMING_ADVANCE_STEP_METERS)
                },
                usesTimingAdvanceGeometry = true
            )
        }

    /**
     * The GPS sigma is never below 10 m, and a missing accuracy counts as 25 m.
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
            gpsSigmaMeters = max(10.0, (observation.accuracyMeters ?: 25f).toDouble()),
            evidenceWeight = observationEvidenceWeight(observation)
        )
    }

    private fun estimateSite(
        key: StationEstimateKey,
        observations: List<StationEstimationObservation>,
        requireTaCoverage: Boolean = true,
        neighborSignals: List<NeighborSignalObservation> = emptyList()
    ): StationPositionEstimate {
        // last() throws on an empty list, so callers must pass at least one observation; the
        // newest observation supplies the dominant PCI.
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
        // At least two TA-bounded points are needed to constrain a position.
        if (modelPoints.size < 2) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }

        val rawCandidates = mutableListOf<Point>()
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
        // At most 8 observations, up to 3 radii each, 24 bearings per ring, so at most 576 points;
        // distinct() drops repeated radii when the band has zero width.
        evenlySpacedIndexes(modelPoints.size, 8).map { modelPoints[it] }.forEach { observation ->
            // Sample the minimum, middle and maximum TA distance every 15 degrees around the observation.
            listOf(
                observation.minimumRadiusMeters,
                (observation.minimumRadiusMeters + observation.maximumRadiusMeters) / 2.0,
                observation.maximumRadiusMeters
            ).distinct().forEach { radiusMeters ->
                for (bearing in 0..345 step 15) {
                    val radians = Math.toRadians(bearing.toDouble())
                    rawCandidates += Point(
                        observation.point.x + sin(radians) * radiusMeters,
                        observation.point.y + cos(radians) * radiusMeters
                    )
                }
            }
        }
        // Up to 24 observations give at most 276 pairs, each tried with 4 radius combinations.
        val intersectionStart = evenlySpacedIndexes(modelPoints.size, 24).map { modelPoints[it] }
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

        // Merges candidates on a 4 m grid before the costlier refine step; rint rounds half to
        // even, so 6.0 and 10.0 both fall in cell 2.
        val coarseCandidates = rawCandidates
            .distinctBy { point -> Math.rint(point.x / 4.0).toLong() to Math.rint(point.y / 4.0).toLong() }
        // Refinement fits against all points, including those without TA geometry; a second 2 m
        // grid merges points that converged together.
        val refinedCandidates = coarseCandidates
            .map { refine(it, points) }
            .distinctBy { point -> Math.rint(point.x / 2.0).toLong() to Math.rint(point.y / 2.0).toLong() }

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
        if (requireTaCoverage) {
            feasibleCandidates = feasibleCandidates.filter { (candidate, residuals) ->
                satisfiesPublishedTaConstraints(candidate, points, residuals)
            }
        }
        val requireSectorConsistency = hasMultipleQualifiedPciDirections(points)
        val sectorConsistentCandidates = feasibleCandidates.filter { (candidate, _) ->
            sectorOverlapDegrees(points, candidate) <= 30.0
        }
        // When several PCI directions qualify, a position whose sectors overlap by more than 30
        // degrees is rejected outright.
        if (requireSectorConsistency && sectorConsistentCandidates.isEmpty()) {
            return StationPositionEstimate(key, observations, null, null, null, dominantPci, null, emptyList(), 3)
        }
        val selectionCandidates = if (requireSectorConsistency) sectorConsistentCandidates else feasibleCandidates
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
        // Half the TA band width, averaged over model points; e.g. TA 2 spans 156 to 288.6 m,
        // giving 66.3 m, and TA 0 spans 0 to 78 m, giving 39 m.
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
        // Without nearby evidence the radius never drops below 60 m; with it, the floor is 18 m.
        val radiusFloor = if (evidence == NearbyEvidence.NONE) 60.0 else 18.0
        val fitResidual = robustResidualMeters(residuals)
        val gpsSigma = points.map { it.gpsSigmaMeters }.average()
        val confidenceRadius = (fitResidual + radius + gpsSigma).coerceAtLeast(radiusFloor)

        // Degrees are recovered with 110,540 m per degree of latitude and 111,320*cos(lat) m per
        // degree of longitude; the cosine is clamped at 0.1 so the divisor stays finite near the
        // poles.
        val latitude = originLatitude + (solvedPoint.y / 110_540.0)
        val longitude = originLongitude + (
            solvedPoint.x / (
                111_320.0 * cos(Math.toRadians(originLatitude))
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
            radiusMeters = confidenceRadius.toFloat(),
            dominantPci = dominantPci,
            // Center of the sector whose PCI matches the latest observation.
            sectorCenterDegrees = sectorPciCenters.firstOrNull { it.pci == dominantPci }?.centerDegrees,
            sectorPciCenters = sectorPciCenters,
            estimatedSectorCount = inferSectorCount(points, solvedPoint),
            confidenceScore = estimateConfidence(points, residuals, selectedSectorOverlap),
            sectorOverlapDegrees = selectedSectorOverlap.toFloat()
        )
    }

}
