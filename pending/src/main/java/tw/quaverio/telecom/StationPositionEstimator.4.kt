package tw.quaverio.telecom

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// This file is one excerpt of the StationPositionEstimator object. It holds the
// partitioning helpers that split station observations into candidate groups,
// plus the helpers that build and deduplicate TA consensus models and PCI clusters.
// Members used here but declared in other parts:
//   private fun isHardNearbyObservation(observation: StationEstimationObservation): Boolean
//   private fun evenlySpacedIndexes(size: Int, maxCount: Int): List<Int>
//   private class ObservationPoint
//   class Point
//   class TaConsensusModel
object StationPositionEstimator {

    private fun highCellLocationPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> =
        observations
            .map { it.cell }
            .filter { it >= 5 }
            .distinct()
            .mapNotNull { cell ->
                val selected = observations.filter { it.cell == cell }
                val complement = observations.filterNot { it.cell == cell }
                // Both sides need at least two observations.
                if (selected.size >= 2 && complement.size >= 2) selected to complement else null
            }

    private fun taConsensusPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> {
        val models = taConsensusModels(observations).sortedByDescending { it.score }.take(8)
        return models.mapNotNull { model ->
            val selected = model.observations
            val complement = observations.filterNot { it in selected }
            if (selected.size >= 2 && complement.size >= 2) selected to complement else null
        }.distinctBy { (selected, _) -> selected.map { it.capturedAtMillis }.sorted() }
    }

    private fun nearbyEvidencePartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> =
        taConsensusModels(observations)
            .asSequence()
            .filter { model -> model.observations.any { isHardNearbyObservation(it) } }
            .sortedByDescending { it.score }
            .take(8)
            .mapNotNull { model ->
                val selected = model.observations
                val complement = observations.filterNot { it in selected }
                if (selected.size >= 2 && complement.size >= 2) selected to complement else null
            }
            .distinctBy { (selected, _) -> selected.map { it.capturedAtMillis }.sorted() }
            .toList()

    private fun taConsensusModels(observations: List<StationEstimationObservation>): List<TaConsensusModel> {
        if (observations.size < 2) return emptyList()
        val referenceLatitude = observations.map { it.latitude }.average()
        val referenceLongitude = observations.map { it.longitude }.average()
        val points = observations.map {
            observationPoint(it, referenceLatitude, referenceLongitude)
        }
        val taPoints = points.filter { it.usesTimingAdvanceGeometry }
        if (taPoints.size < 2) return emptyList()
        // Sampling is capped at 24 points: 276 pairs × 4 radius pairs gives at most 1104
        // intersection calls.
        val closePoints = evenlySpacedIndexes(taPoints.size, 24).map { taPoints[it] }
        val candidates = mutableListOf<Point>()
        // Hard-nearby points get a finer 15° ring and are intersected with every TA point, not
        // only the sampled ones.
        for (close in taPoints.filter { isHardNearbyObservation(it.source) }) {
            for (radius in listOf(close.minimumRadiusMeters, close.maximumRadiusMeters)) {
                for (degree in 0 until 360 step 15) {
                    val radians = Math.toRadians(degree.toDouble())
                    // sin drives x and cos drives y, so 0° lands on +y and 90° lands on +x.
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
                for (degree in 0 until 360 step 30) {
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
        // Candidates are merged on an 8-unit grid. toInt truncates toward zero, so the cell around
        // zero is twice as wide: x = -7 and x = 7 both give key 0, while 15.9 gives 1 and 16 gives
        // 2.
        val uniqueCandidates = candidates.distinctBy { point ->
            "${(point.x / 8.0).toInt()}:${(point.y / 8.0).toInt()}"
        }
        return uniqueCandidates.mapNotNull { candidate ->
            val supporting = taPoints.filter { point ->
                val distance = hypot(candidate.x - point.point.x, candidate.y - point.point.y)
                // A TA point supports a candidate only when its range residual at that distance is
                // exactly zero.
                abs(rangeResidual(distance, point)) <= 0.0
            }
            val independentPci = supporting
                .groupBy { it.source.pci }
                .values
                .map { samples -> samples.sumOf { it.evidenceWeight }.coerceAtMost(2.6) }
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

    private fun tightPciClusterPartitions(
        observations: List<StationEstimationObservation>
    ): List<Pair<List<StationEstimationObservation>, List<StationEstimationObservation>>> {
        val pcis = observations.map { it.pci }.distinct().sorted()
        if (pcis.size < 4) return emptyList()
        fun circularGap(index: Int): Int =
            (pcis[(index + 1) % pcis.size] - pcis[index] + 504) % 504
        val boundaries = pcis.indices
            .map { index -> index to circularGap(index) }
            .sortedByDescending { it.second }
        val firstBoundary = boundaries.getOrNull(0) ?: return emptyList()
        val secondBoundary = boundaries.getOrNull(1) ?: return emptyList()
        // Two gaps of at least 60 are needed to cut the circle into two separate arcs.
        if (firstBoundary.second < 60 || secondBoundary.second < 60) return emptyList()
        fun circularIndices(startExclusive: Int, endInclusive: Int): Set<Int> =
            buildList {
                var index = (startExclusive + 1) % pcis.size
                while (true) {
                    add(pcis[index])
                    if (index == endInclusive) break
                    index = (index + 1) % pcis.size
                }
            }.toSet()
        // For [0, 10, 100, 110] the gaps are 10, 90, 10 and 394. Cutting after index 3 and up to
        // index 1 gives {0, 10}, and the rest is {100, 110}.
        val firstPcis = circularIndices(firstBoundary.first, secondBoundary.first)
        val secondPcis = pcis.toSet() - firstPcis
        if (firstPcis.size < 2 || secondPcis.size < 2) return emptyList()
        if (pciCircularSpan(firstPcis) > 36 || pciCircularSpan(secondPcis) > 36) return emptyList()
        val first = observations.filter { it.pci in firstPcis }
        val second = observations.filter { it.pci in secondPcis }
        return if (first.size >= 2 && second.size >= 2) listOf(first to second) else emptyList()
    }

    // Width of the smallest arc on the 504-value PCI circle that covers all given PCIs.
    private fun pciCircularSpan(pcis: Set<Int>): Int {
        if (pcis.size <= 1) return 0
        val sorted = pcis.sorted()
        fun gap(index: Int): Int =
            (sorted[(index + 1) % sorted.size] - sorted[index] + 504) % 504
        // For {10, 500} the gaps are 490 and 14, so the span is 504 - 490 = 14.
        return 504 - sorted.indices.maxOf(::gap)
    }

}
