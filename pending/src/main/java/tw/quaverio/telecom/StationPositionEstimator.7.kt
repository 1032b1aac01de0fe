package tw.quaverio.telecom

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

object StationPositionEstimator {
    private const val METERS_PER_DEGREE_LATITUDE = 110_540.0
    private const val RESIDUAL_SCALE_METERS = 39.0
    private const val MIN_PCI_ANGULAR_HALF_WIDTH_DEGREES = 60.0
    private const val MAX_PCI_ANGULAR_HALF_WIDTH_DEGREES = 105.0

    private const val HARD_NEAREST_PENALTY_MAX = 10.0
    private const val WEAK_RSRP_NEAR_THRESHOLD = -98
    private const val MIDDLE_WEAK_RSRP_NEAR_THRESHOLD = -92
    private const val WEAK_RSRP_MINIMUM_DISTANCE_METERS = 312.0
    private const val MIDDLE_WEAK_RSRP_MINIMUM_DISTANCE_METERS = 156.0
    private const val WEAK_RSRP_SPATIAL_BIN_METERS = 39.0
    private const val PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES = 30.0

    private enum class NearbyEvidence { NONE, NEARBY, VERY_NEARBY_TA1, VERY_NEARBY_TA0, ULTRA_NEAR }
    private enum class RsrpBandGroup { LOW, MID, HIGH, UNKNOWN }

    /**
     * Scores a candidate against the RSRP ordering of same-PCI observation pairs, plus the
     * nearby-range penalty of each usable RSRP observation.
     */
    private fun rsrpAssistanceScore(candidate: Point, points: List<ObservationPoint>): Double {
        val rsrpObservations = points.mapNotNull { point ->
            val source = point.source
            val allowStaleTimingAdvance = isFastStaleTimingAdvance(source)
            // With a fast-stale timing advance, readings from -120 to -44 dBm are accepted;
            // otherwise only -84 to -44. The upper bound -43 itself is excluded.
            val range = if (allowStaleTimingAdvance) -120 until -43 else -84 until -43
            val rsrp = source.auxiliaryRsrp?.takeIf { it in range }
            val earfcn = source.auxiliaryRsrpEarfcn
            val accuracy = if (allowStaleTimingAdvance) 30f else 12f
            // A missing accuracy counts as infinitely inaccurate, so the sample is dropped.
            if (rsrp == null || earfcn == null || (source.accuracyMeters ?: Float.MAX_VALUE) > accuracy) {
                null
            } else {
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
                // Only readings sharing a PCI are compared with each other.
                if (first.point.source.pci != second.point.source.pci) continue
                val rsrpDelta = (first.equivalentRsrp - second.equivalentRsrp).toDouble()
                // Deltas under 3 dB are too small to order the pair and add nothing.
                if (abs(rsrpDelta) < 3.0) continue
                val firstDistance = Math.hypot(
                    candidate.x - first.point.point.x,
                    candidate.y - first.point.point.y
                )
                val secondDistance = Math.hypot(
                    candidate.x - second.point.point.x,
                    candidate.y - second.point.point.y
                )
                // Positive when the candidate puts the stronger sample farther away than the
                // weaker one, so a positive value contradicts the RSRP ordering.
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
                // Uses the smaller of the two strength values, not the stronger sample's.
                val stronger = minOf(
                    rsrpStrength(first.equivalentRsrp),
                    rsrpStrength(second.equivalentRsrp)
                )
                // A delta of 15 dB or more gives full confidence; 6 dB gives 0.4.
                val deltaConfidence = (abs(rsrpDelta) / 15.0).coerceIn(0.0, 1.0)
                // Observing a very stale contradicted claim is stronger negative evidence.
                val staleBoost = if (first.fastStaleTimingAdvance || second.fastStaleTimingAdvance)
                    // The range is 1.45 to 2.8 with a fast-stale timing advance, and 1.0 to 1.9
                    // otherwise.
                    1.45 + 1.35 * maxOf(first.staleProgress, second.staleProgress)
                else
                    1.0 + 0.9 * maxOf(first.staleProgress, second.staleProgress)
                var penalty = 0.06 + 0.44 * stronger * stronger
                penalty *= deltaConfidence
                penalty *= staleBoost
                if (first.fastStaleTimingAdvance || second.fastStaleTimingAdvance) {
                    // Fast-stale pairs keep a floor of 0.24 per full-confidence delta, applied
                    // before the geometric scaling below.
                    penalty = maxOf(0.24 * deltaConfidence, penalty)
                }
                // The divisor is never below 78 m. For example, a nearer distance of 200 m gives
                // 150 m, so an excess of 75 m gives 0.5 and scales the penalty by 0.25. The factor
                // is capped at 4.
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
        // Only the pair score is capped at 1.2; the nearby-range penalties are added uncapped.
        return minOf(
            score,
            1.2
        ) + nearby
    }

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
            // At 117 m the violation is 2, giving 40. The cap of 100 is reached at 429 m, where
            // the penalty is 1000.
            return HARD_NEAREST_PENALTY_MAX * min(100.0, violation * violation)
        }
        if (evidence == NearbyEvidence.NONE) return 0.0

        // Penalise the squared range residual, weighted and capped by the evidence level.
        val residual = rangeResidual(distance, point)
        val overage = kotlin.math.abs(residual)
        if (overage == 0.0) return 0.0
        // ULTRA_NEAR and NONE have already returned; their branch only keeps the when exhaustive.
        val strength = when (evidence) {
            NearbyEvidence.ULTRA_NEAR,
            NearbyEvidence.NONE -> 0.0
            NearbyEvidence.VERY_NEARBY_TA0,
            NearbyEvidence.VERY_NEARBY_TA1 -> 5.0
            NearbyEvidence.NEARBY -> 1.5
        }
        // The highest possible penalty is 27 for NEARBY and 360 for the very-nearby levels.
        val maximumMultiplier = if (evidence == NearbyEvidence.NEARBY) 18.0 else 72.0
        val normalised = overage / RESIDUAL_SCALE_METERS
        return strength * min(maximumMultiplier, normalised * normalised)
    }

    /** Staleness of the timing advance from 0 (fresh or up to 12 s old) to 1 (60 s old or more). */
    private fun staleTaProgress(source: StationEstimationObservation): Double {
        if (source.isTimingAdvanceFresh) return 0.0
        // At 36 s old the progress is 24 000 / 48 000 = 0.5. A fresh timing advance gives 0
        // whatever its age.
        return ((source.timingAdvanceAgeMillis - 12_000L) / 48_000.0).coerceIn(0.0, 1.0)
    }

    private fun nearbyEvidence(
        rsrp: Int,
        earfcn: Int,
        timingAdvance: Int,
        accuracyMeters: Float?
    ): NearbyEvidence {
        if ((accuracyMeters ?: Float.MAX_VALUE) > 12f) return NearbyEvidence.NONE
        // An unknown band gives no evidence, so the ultra threshold is only looked up for known
        // bands.
        val (nearbyFloor, veryNearbyFloor) = when (bandGroupFor(earfcn)) {
            RsrpBandGroup.LOW -> Pair(-65, -60)
            RsrpBandGroup.MID -> Pair(-72, -65)
            RsrpBandGroup.HIGH -> Pair(-77, -70)
            RsrpBandGroup.UNKNOWN -> return NearbyEvidence.NONE
        }
        val ultraFloor = ultraStrongThresholdFor(earfcn)
        // The ultra-strong check comes first, so it applies at any timing advance.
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
        if ((observation.accuracyMeters ?: Float.MAX_VALUE) > 12f) return 0.0
        val rsrp = observation.auxiliaryRsrp ?: return 0.0
        val earfcn = observation.auxiliaryRsrpEarfcn ?: return 0.0
        // Readings of -43 dBm or above, or below -140, give no bound.
        if (rsrp !in -140 until -43 || bandGroupFor(earfcn) == RsrpBandGroup.UNKNOWN) return 0.0
        val equivalentRsrp = rsrp + bandRsrpNormalisationDb(earfcn)
        // Example: an equivalent RSRP of -100 requires 312 m, -95 requires 156 m, and -90 gives no
        // bound.
        return when {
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
        // Only weak readings with a fresh or fast-stale timing advance take part.
        val weakTimingAdvance = points.filter { point ->
            weakRsrpMinimumDistanceMeters(point.source) > 0.0 &&
                (point.source.isTimingAdvanceFresh || isFastStaleTimingAdvance(point.source))
        }
        val bins = weakTimingAdvance
            .groupBy { point ->
                Pair(
                    kotlin.math.floor(point.point.x / WEAK_RSRP_SPATIAL_BIN_METERS).toLong(),
                    kotlin.math.floor(point.point.y / WEAK_RSRP_SPATIAL_BIN_METERS).toLong()
                )
            }
            .values
        if (bins.size < 2) return true
        return bins
            .all { binPoints ->
                val endpoint = binPoints.maxByOrNull { point ->
                    weakRsrpMinimumDistanceMeters(point.source)
                } ?: return@all true
                val minimumDistance = weakRsrpMinimumDistanceMeters(endpoint.source)
                // Example: a 312 m bound accepts candidates at 273 m or more from that endpoint.
                Math.hypot(candidate.x - endpoint.point.x, candidate.y - endpoint.point.y) >=
                    minimumDistance - RESIDUAL_SCALE_METERS
            }
    }

    /**
     * Returns whether the observations fall into at least two distinct 39 m spatial bins.
     */
    private fun hasIndependentSpatialEvidence(points: List<StationEstimationObservation>): Boolean {
        // Bins here come from latitude and longitude, with longitude scaled by cos(latitude) and
        // the same metres-per-degree constant.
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

    private fun ultraStrongThresholdFor(earfcn: Int): Int {
        return when (bandGroupFor(earfcn)) {
            RsrpBandGroup.LOW -> -55
            RsrpBandGroup.MID -> -60
            RsrpBandGroup.HIGH -> -65
            // No Int RSRP can exceed this, so an unknown band never yields ultra-near evidence.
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
                // Intervals backed by less than 0.8 total evidence weight are ignored.
                if (first.support < 0.8 || second.support < 0.8) continue
                val overlap = first.halfWidthDegrees + second.halfWidthDegrees -
                    angularDistanceDegrees(first.centerDegrees, second.centerDegrees)
                val angularExcess = overlap - PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES
                if (angularExcess <= 0.0) continue
                val normalised = angularExcess / PCI_OVERLAP_ANGLE_TOLERANCE_DEGREES
                // Example: an excess of 60° gives a normalised value of 2, hence 4. With a smaller
                // support of 1.5 the pair adds 5 × 0.5 × 4 = 10. One pair adds at most 45.
                penalty += 5.0 * minOf(1.0, minOf(first.support, second.support) / 3.0) *
                    minOf(9.0, normalised * normalised)
            }
        }
        return minOf(penalty, 45.0)
    }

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
                if (first.support >= 0.8 && second.support >= 0.8) {
                    maximumOverlap = max(
                        maximumOverlap,
                        first.halfWidthDegrees + second.halfWidthDegrees -
                            angularDistanceDegrees(first.centerDegrees, second.centerDegrees)
                    )
                }
            }
        }
        // Disjoint sectors give negative overlap, which is reported as 0.
        return maximumOverlap.coerceAtLeast(0.0)
    }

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
                // A PCI whose bearings have no defined mean direction yields no interval.
                val center = circularMean(bearings) ?: return@mapNotNull null
                val residuals = bearings.map { angularDistanceDegrees(it, center) }.sorted()
                // Takes about the 80th-percentile residual by integer index and adds an 18°
                // margin. With 6 bearings, lastIndex 5 gives index 4. The result is then clamped
                // to 60°–105°.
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

    private fun robustResidualMeters(residuals: List<Double>): Double {
        // An empty list yields 0 rather than failing on the index.
        if (residuals.isEmpty()) return 0.0
        val sorted = residuals.map { abs(it) }.sorted()
        // Integer division picks about the 80th percentile. With 11 residuals the index is 8.
        return sorted[sorted.lastIndex * 8 / 10]
    }
}
