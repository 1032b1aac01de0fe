package tw.quaverio.telecom

import androidx.annotation.VisibleForTesting

class StationPositionEstimator {
    /**
     * Internal only so tests can reach it; the annotation marks other callers as off-limits.
     */
    @VisibleForTesting
    internal data class Point(
        val x: Double,
        val y: Double,
    )

    private data class RsrpObservation(
        val point: ObservationPoint,
        val equivalentRsrp: Int,
        val staleProgress: Double,
        val fastStaleTimingAdvance: Boolean,
        val nearbyEvidence: NearbyEvidence,
    )

    private data class PciAngularInterval(
        val pci: Int,
        val centerDegrees: Double,
        val halfWidthDegrees: Double,
        val support: Double,
    )

    private data class TaRange(
        val minimumMeters: Double,
        val maximumMeters: Double,
        val usesTimingAdvanceGeometry: Boolean,
    )

    @VisibleForTesting
    internal data class TaConsensusModel(
        val observations: List<StationEstimationObservation>,
        val support: Double,
        val distinctPciCount: Int,
    )

    /**
     * As a data class, two cells with equal xCell, yCell and pci compare and hash equal, so it can
     * serve as a set or map key.
     */
    private data class TaConstraintEvidenceCell(
        val xCell: Long,
        val yCell: Long,
        val pci: Int,
    )

    private enum class RsrpBandGroup {
        LOW,
        MID,
        HIGH,
        UNKNOWN,
    }

    private enum class NearbyEvidence {
        NONE,
        NEARBY,
        VERY_NEARBY_TA1,
        VERY_NEARBY_TA0,
        ULTRA_NEAR,
    }
}
