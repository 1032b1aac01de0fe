package tw.quaverio.telecom

object StationPositionEstimator {
    private const val METERS_PER_TA_UNIT = 78.0

    // Drops a slow-moving sample that jumps away while its neighbours stay close together.
    private fun discardTransientGpsBounces(
        observations: List<StationEstimationObservation>
    ): List<StationEstimationObservation> {
        if (observations.size < 3) return observations
        // Neighbours must be adjacent in time, so the result comes back in capture order, not
        // input order.
        val sorted = observations.sortedBy { it.capturedAtMillis }
        return sorted.filterIndexed { index, observation ->
            val previous = sorted.getOrNull(index - 1)
            val next = sorted.getOrNull(index + 1)
            // The first and last samples have only one neighbour and are always kept.
            if (previous == null || next == null) return@filterIndexed true
            // A missing speed counts as 0, so such a sample is treated as slow.
            val speed = observation.speedKmh ?: 0f
            val slowGap =
                speed < 3f &&
                    (next.capturedAtMillis - previous.capturedAtMillis).let { it in 1L..20_000L }
            val neighborsAgree =
                approximateDistanceMeters(
                    previous.latitude,
                    previous.longitude,
                    next.latitude,
                    next.longitude
                ) <= 24.0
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
                ) >= 42.0
            // A sample is dropped only if it is slow, the neighbours are at most 24 m apart, and
            // it lies at least 42 m from both.
            !slowGap || !neighborsAgree || !itemWasBounce
        }
    }

    /**
     * For example, 0.001 degrees of latitude gives 110.54 m.
     */
    private fun latitudeMeters(deltaLatitude: Double): Double = deltaLatitude * 110_540.0

    private fun rsrpStrength(equivalentRsrp: Int): Double = when {
        equivalentRsrp >= -76 -> 1.0
        equivalentRsrp >= -80 -> 0.6
        equivalentRsrp >= -84 -> 0.28
        else -> 0.08
    }

    private fun timingAdvanceUpperBoundMeters(timingAdvance: Int): Double =
        when {
            timingAdvance == 0 -> 78.0
            // For example, TA 3 gives 3 × 78 × 1.85 = 432.9 m. A negative TA gives 0.
            timingAdvance > 0 -> timingAdvance * METERS_PER_TA_UNIT * 1.85
            else -> 0.0
        }

    private data class EvidenceCellKey(
        val latitudeCell: Long,
        val longitudeCell: Long,
        val pci: Int,
        val timingAdvance: Int,
        val headingCell: Int
    )

    private data class LocationSplit(
        val groups: List<List<StationEstimationObservation>>,
        val improvement: Float
    )

    private enum class NearbyEvidence {
        NONE,
        NEARBY,
        VERY_NEARBY_TA1,
        VERY_NEARBY_TA0,
        ULTRA_NEAR
    }

    private data class NeighborPoint(
        val earfcn: Int,
        val pci: Int,
        val rsrp: Int,
        val point: Point
    )

    private data class NeighborScoreCell(
        val trendPairs: List<NeighborTrendPair>,
        val strong: List<NeighborPoint>,
        val independentWeak: List<NeighborPoint>
    )

    private data class NeighborTrendPair(
        val stronger: NeighborPoint,
        val weaker: NeighborPoint,
        val weight: Double
    )

    private data class ObservationPoint(
        val source: StationEstimationObservation,
        val point: Point,
        val minimumRadiusMeters: Double,
        val maximumRadiusMeters: Double,
        val usesTimingAdvanceGeometry: Boolean,
        val gpsSigmaMeters: Double,
        val evidenceWeight: Double
    )

}
