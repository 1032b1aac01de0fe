package tw.quaverio.telecom

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Estimates a representative base-station position from observation points.
 */
object StationPositionEstimator {
    private fun sectorPciCenters(points: List<ObservationPoint>, estimate: Point): List<StationSector> {
        return points
            .groupBy { it.source.pci }
            .mapNotNull { (pci, group) ->
                val bearings = group.map { bearingDegrees(it.point.x - estimate.x, it.point.y - estimate.y) }
                // A circular mean handles bearings that wrap across 0/360. PCIs without a mean are
                // dropped.
                circularMean(bearings)?.let { center -> StationSector(pci = pci, center = center.toFloat()) }
            }
            .sortedBy { it.center }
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
        // The span is only measured with exactly two PCIs and at least six points. The widest
        // per-PCI span is used.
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
                // Range is floored at 1 m so the unit gradient below never divides by zero when
                // the estimate sits on an observation.
                val range = max(1.0, hypot(dx, dy))
                val residual = rangeResidual(range, point)
                if (residual == 0.0) return@forEach
                val standardized = abs(residual) / point.gpsSigmaMeters
                // Huber weighting leaves residuals up to 1.5 sigma at full weight and scales
                // larger ones by 1.5/z, so a 3-sigma residual counts half.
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
            val determinant = jtj00 * jtj11 - jtj01 * jtj01
            // A near-singular system, such as collinear observations, stops refinement at the
            // current estimate instead of taking an unbounded step.
            if (abs(determinant) < 1e-12) return Point(x, y)
            // Newton step -(JᵀJ)⁻¹Jᵀr for the 2x2 normal equations, written out with the explicit
            // inverse.
            var deltaX = (-jtj11 * jtr0 + jtj01 * jtr1) / determinant
            var deltaY = (jtj01 * jtr0 - jtj00 * jtr1) / determinant
            val norm = hypot(deltaX, deltaY)
            // Each step is limited to 100 m. The loop ends once a step is under 0.25 m, or after
            // 28 iterations.
            if (norm > 100.0) {
                val scale = 100.0 / norm
                deltaX *= scale
                deltaY *= scale
            }
            x += deltaX
            y += deltaY
            if (hypot(deltaX, deltaY) < 0.25) return Point(x, y)
        }
        return Point(x, y)
    }

    private fun score(point: Point, observations: List<ObservationPoint>): Double {
        val locationScore = observations.sumOf { observation ->
            val range = hypot(point.x - observation.point.x, point.y - observation.point.y)
            val residual = abs(rangeResidual(range, observation)) / observation.gpsSigmaMeters
            // Each standardized squared residual is capped at 9 (3 sigma), so one outlier cannot
            // dominate.
            observation.evidenceWeight * min(residual * residual, 9.0)
        }
        val rsrpScore = rsrpAssistanceScore(point, observations)
        val pciOverlapScore = pciOverlapPenalty(point, observations)
        // The PCI overlap penalty is capped relative to the combined location and RSRP score.
        val withoutHeadingScore = locationScore + rsrpScore +
            min(pciOverlapScore, (locationScore + rsrpScore) * 0.15 + 2.5)
        val latest = observations.lastOrNull() ?: return withoutHeadingScore

        // The heading term applies only when an earlier observation of the same PCI had a larger
        // maximum radius and both observations use timing-advance geometry.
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
        // Heading weight grows with distance moved. A 40 m separation gives 0.5. A 55° bearing
        // error costs 1, and the cost is capped at 2.
        val headingWeight = (separation / 80.0).coerceIn(0.15, 1.0)
        return withoutHeadingScore + headingWeight * min((error / 55.0) * (error / 55.0), 2.0)
    }

    private fun candidateSelectionScore(point: Point, observations: List<ObservationPoint>): Double {
        // The overlap penalty is counted twice here: once capped inside score and once in full.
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
            .filter { it.accuracyMeters <= 12f && it.rsrp in -140 until -43 }
            .groupBy { Triple(it.earfcn, it.pci, NeighborSignalEvidence.gridKey(it)) }
            .values
            .map { values ->
                val byRsrp = values.sortedBy { it.rsrp }
                // Upper median for even counts: with 4 values, index 2 is used. The position comes
                // from the most accurate observation of the cell.
                values.minBy { it.accuracyMeters }.copy(rsrp = byRsrp[byRsrp.size / 2].rsrp)
            }

        val sampled = cells.groupBy { it.earfcn to it.pci }.values.flatMap { values ->
            val ordered = values.sortedBy { it.latitude }
            // Sorting by latitude before sampling keeps at most 18 points per frequency/PCI spread
            // along that axis.
            evenlySpacedIndexes(ordered.size, maxCount = 18).map { ordered[it] }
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
        return points.groupBy { it.earfcn to it.pci }.values.map { neighbors ->
            val trendPairs = buildList {
                for (first in neighbors.indices) {
                    for (second in (first + 1) until neighbors.size) {
                        val stronger = neighbors[first]
                        val weaker = neighbors[second]
                        val delta = stronger.rsrp - weaker.rsrp
                        // A pair needs at least 5 dB difference and 60 m separation. Its weight is
                        // delta/12 capped at 1, so 6 dB gives 0.5.
                        if (abs(delta) < 5) continue
                        val separation = hypot(stronger.point.x - weaker.point.x, stronger.point.y - weaker.point.y)
                        if (separation < 60.0) continue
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
            // Weak neighbours count only if at least two lie 60 m or more apart. Otherwise the
            // list is empty.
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

    private fun neighborSignalScore(point: Point, preparedCells: List<NeighborScoreCell>): Double {
        return preparedCells.sumOf { cell ->
            var score = 0.0
            cell.trendPairs.forEach { pair ->
                val strongerDistance = hypot(point.x - pair.stronger.point.x, point.y - pair.stronger.point.y)
                val weakerDistance = hypot(point.x - pair.weaker.point.x, point.y - pair.weaker.point.y)
                // A pair penalizes candidates more than 45 m farther from the stronger point. For
                // example, 300 m versus 100 m gives 155/140, capped at 1 and then squared.
                val violation = (strongerDistance - weakerDistance - 45.0).coerceAtLeast(0.0)
                score += pair.weight * ((violation / 140.0).coerceAtMost(1.0).let { it * it })
            }
            score = score.coerceAtMost(2.0)
            var strongScore = 0.0
            cell.strong.forEach { neighbor ->
                val distance = hypot(point.x - neighbor.point.x, point.y - neighbor.point.y)
                // Penalty ramps from 220 m to 420 m away from a strong neighbour.
                val normalized = ((distance - 220.0) / 200.0).coerceIn(0.0, 1.0)
                strongScore += 0.45 * normalized * normalized
            }
            score += strongScore.coerceAtMost(1.2)
            if (cell.independentWeak.isNotEmpty()) {
                score += cell.independentWeak.sumOf { neighbor ->
                    val required = 140.0
                    val distance = hypot(point.x - neighbor.point.x, point.y - neighbor.point.y)
                    // Candidates within 140 m of a weak neighbour are penalized, up to 0.85 each.
                    0.85 * ((required - distance) / required).coerceIn(0.0, 1.0)
                }.coerceAtMost(2.2)
            }
            score
        }.coerceAtMost(5.0)
    }

    private fun hasMultipleQualifiedPciDirections(points: List<ObservationPoint>): Boolean {
        // This requires at least two PCIs whose summed evidence weight reaches 0.8.
        return points.groupBy { it.source.pci }.values.count { values -> values.sumOf { it.evidenceWeight } >= 0.8 } >= 2
    }

}
