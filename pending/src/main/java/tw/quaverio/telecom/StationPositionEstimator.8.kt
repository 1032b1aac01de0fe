package tw.quaverio.telecom

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt

object StationPositionEstimator {
    private enum class RsrpBandGroup { LOW, MID, HIGH, UNKNOWN }
    private enum class NearbyEvidence { NONE, NEARBY, VERY_NEARBY_TA1, VERY_NEARBY_TA0, ULTRA_NEAR }

    private const val METERS_PER_DEGREE_LATITUDE = 111_320.0
    private const val LOCAL_GRID_METERS = 39.0
    private const val MIN_CONSTRAINT_SUPPORT_CELLS = 2
    private const val MIN_CONSTRAINT_SUPPORT_WEIGHT_RATIO = 0.78

    private fun bandRsrpNormalisationDb(earfcn: Int): Int = when (bandGroupFor(earfcn)) {
        RsrpBandGroup.LOW -> -4
        RsrpBandGroup.HIGH -> 1
        RsrpBandGroup.MID, RsrpBandGroup.UNKNOWN -> 0
    }

    private fun bandGroupFor(earfcn: Int): RsrpBandGroup = when {
        earfcn in 3_450..3_799 || earfcn in 9_210..9_659 -> RsrpBandGroup.LOW
        earfcn in 2_750..3_449 || earfcn in 37_750..38_249 || earfcn in 39_650..41_589 -> RsrpBandGroup.HIGH
        // LOW and HIGH ranges are checked first; any other non-negative EARFCN is MID, negatives
        // are UNKNOWN.
        earfcn >= 0 -> RsrpBandGroup.MID
        else -> RsrpBandGroup.UNKNOWN
    }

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
        // Five or more distinct cells give full cell credit; the PCI term caps at 0.28 from four
        // PCIs, so 5 cells and 4 PCIs score 1.0.
        val spatialSpread = (cells / 5.0).coerceAtMost(1.0) * (0.72 + min(0.28, pcis * 0.09))
        // A robust residual of 85 m scales confidence by about 0.37.
        val residualFit = exp(-robustResidualMeters(residuals) / 85.0)
        // Overlap above 30 degrees drops straight to at most 0.32: 60 degrees gives 0.32 / 2 =
        // 0.16.
        val sectorSeparationFit = if (sectorOverlapDegrees <= 30.0) {
            1.0
        } else {
            (0.32 / (1.0 + (sectorOverlapDegrees - 30.0) / 30.0)).coerceAtLeast(0.08)
        }
        return (meanWeight.coerceIn(0.05, 1.0) * spatialSpread * residualFit * sectorSeparationFit)
            .coerceIn(0.02, 1.0)
            .toFloat()
    }

    internal fun observationEvidenceWeight(observation: StationEstimationObservation): Double {
        // Missing accuracy is scored as 25 m, giving factor 0.42.
        val accuracy = observation.accuracyMeters ?: 25f
        val accuracyFactor = when {
            accuracy <= 12f -> 1.0
            accuracy <= 20f -> 0.72
            accuracy <= 30f -> 0.42
            else -> 0.12
        }
        val taFactor = if (observation.isTimingAdvanceFresh) {
            1.0
        } else if (isFastStaleTimingAdvance(observation)) {
            (0.52 + staleTaProgress(observation) * 0.36)
        } else {
            (0.18 + staleTaProgress(observation) * 0.22)
        }
        // The nearby multiplier applies only when both auxiliary RSRP and its EARFCN are present.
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
        // The largest product is 1.0 * 1.0 * 2.15 = 2.15, so the upper clamp is not reached by
        // these factors; the lower clamp lifts small products to 0.08.
        return (accuracyFactor * taFactor * nearRsrp).coerceIn(0.08, 2.40)
    }

    private fun circleIntersections(
        first: ObservationPoint,
        firstRadiusMeters: Double,
        second: ObservationPoint,
        secondRadiusMeters: Double,
    ): List<Point> {
        val dx = second.point.x - first.point.x
        val dy = second.point.y - first.point.y
        val distance = hypot(dx, dy)
        // Closer than 1 m the centres are treated as coincident, which also keeps the divisions by
        // distance below finite; circles that are separate or nested have no crossing.
        if (distance < 1.0 || distance > firstRadiusMeters + secondRadiusMeters ||
            distance < kotlin.math.abs(firstRadiusMeters - secondRadiusMeters)
        ) {
            return emptyList()
        }
        // Distance from the first centre, along the centre line, to the midpoint of the chord
        // joining the two crossings.
        val a = (
            firstRadiusMeters * firstRadiusMeters -
                secondRadiusMeters * secondRadiusMeters +
                distance * distance
            ) / (2.0 * distance)
        val heightSquared = firstRadiusMeters * firstRadiusMeters - a * a
        // Rounding can push this slightly negative when the circles only touch.
        if (heightSquared < 0.0) return emptyList()
        val centerX = first.point.x + a * dx / distance
        val centerY = first.point.y + a * dy / distance
        val height = sqrt(heightSquared)
        // Perpendicular to the centre line, so the two returned points mirror each other across
        // it.
        val offsetX = -dy * height / distance
        val offsetY = dx * height / distance
        return listOf(
            Point(centerX + offsetX, centerY + offsetY),
            Point(centerX - offsetX, centerY - offsetY),
        )
    }

    private fun reliableHeading(observation: StationEstimationObservation): Float? {
        val bearing = observation.bearingDegrees ?: return null
        // A missing speed counts as 0, so the bearing is dropped unless moving at 3 km/h or
        // faster.
        return bearing.takeIf { (observation.speedKmh ?: 0f) >= 3f }
    }

    private fun circularMean(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sinSum = values.sumOf { kotlin.math.sin(Math.toRadians(it)) }
        val cosSum = values.sumOf { kotlin.math.cos(Math.toRadians(it)) }
        // Null only when both sums are exactly zero; nearly opposite headings still yield an
        // angle.
        if (sinSum == 0.0 && cosSum == 0.0) return null
        return (Math.toDegrees(kotlin.math.atan2(sinSum, cosSum)) + 360.0) % 360.0
    }

    private fun bearingDegrees(eastMeters: Double, northMeters: Double): Double {
        // atan2(east, north) measures clockwise from north: east = 1, north = 0 gives 90.
        return (Math.toDegrees(kotlin.math.atan2(eastMeters, northMeters)) + 360.0) % 360.0
    }

    private fun angularDistanceDegrees(first: Double, second: Double): Double {
        // Normalises to 0..180 even across the 0/360 wrap: 350 and 10 give |((340 + 540) % 360) -
        // 180| = 20.
        return kotlin.math.abs(((first - second + 540.0) % 360.0) - 180.0)
    }

    /**
     * Flat-earth approximation: east-west metres shrink with cos(latitude), half at 60 degrees.
     */
    private fun longitudeMeters(deltaLongitude: Double, latitude: Double): Double =
        deltaLongitude * METERS_PER_DEGREE_LATITUDE * cos(Math.toRadians(latitude))

    private fun rangeResidual(distanceMeters: Double, observation: ObservationPoint): Double {
        // Signed: negative inside the minimum radius, positive beyond the maximum, zero within the
        // ring or without TA geometry.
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
        if (size <= maxCount) return (0 until size).toList()
        // Keeps the first and last index: size 10 with maxCount 4 gives 0, 3, 6, 9.
        return (0 until maxCount).map { index -> index * (size - 1) / (maxCount - 1) }.distinct()
    }

    private fun angularSpanDegrees(values: List<Double>): Double {
        var span = 0.0
        for (first in values.indices) {
            for (second in first + 1 until values.size) {
                span = maxOf(span, angularDistanceDegrees(values[first], values[second]))
            }
        }
        return span
    }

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

    private fun fitErrorMeters(
        estimate: StationPositionEstimate,
        observations: List<StationEstimationObservation>,
    ): Double {
        // Infinity when there is no position or no TA observation, so any real fit compares as
        // better.
        val latitude = estimate.latitude ?: return Double.POSITIVE_INFINITY
        val longitude = estimate.longitude ?: return Double.POSITIVE_INFINITY
        val withGeometry = observations.filter { timingAdvanceRange(it).usesTimingAdvanceGeometry }
        if (withGeometry.isEmpty()) return Double.POSITIVE_INFINITY
        return withGeometry
            .map { distanceOutsideTaBucketMeters(latitude, longitude, it) }
            .average()
    }

    private fun satisfiesPublishedTaConstraints(
        candidate: Point,
        points: List<ObservationPoint>,
        residuals: List<Double>,
    ): Boolean {
        val indexed = points.withIndex()
            .filter { (_, point) -> point.usesTimingAdvanceGeometry }
        if (indexed.size < 2) return false
        // Samples are grouped by rounded grid cell and PCI, so repeated samples from one spot and
        // cell count as one unit carrying only its highest weight.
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
                kotlin.math.abs(residuals[componentIndex]) <= 1.0
            }
            if (strong.isEmpty()) return@forEach
            strongCells += 1
            strongSupportWeight += strong.maxOf { (_, point) -> point.evidenceWeight }
        }
        // Passing needs at least two fitting units carrying at least 78% of the total unit weight.
        if (strongCells < MIN_CONSTRAINT_SUPPORT_CELLS) return false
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
                    kotlin.math.abs(residuals[componentIndex]) <= 1.0 &&
                        kotlin.math.abs(point.source.timingAdvance - nearbyPoint.source.timingAdvance) <= 1
                }
            }
            if (!supported) return false
        }
        return satisfiesWeakRsrpNearExclusion(candidate, points)
    }

}
