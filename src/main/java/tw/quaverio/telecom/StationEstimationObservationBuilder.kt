/*
 * Rebuilds station-estimation observations from radio replay frames and a GPS track, then merges
 * them with recorded observations. fromReplay walks frames in time order and reduces each
 * snapshot's primary cell to a Signature. For each subscription, it keeps only frames where that
 * signature changes, and pairs each kept frame with the nearest compatible GPS sample inside the
 * time window. mergeRecordedAndReconstructed appends a reconstructed observation only when
 * matchesServingChange finds no equivalent already present.
 */
package tw.quaverio.telecom

import kotlin.math.abs

internal object StationEstimationObservationBuilder {
    /**
     * Used both as the GPS-to-frame pairing window and as the duplicate window in
     * matchesServingChange.
     */
    private const val MAX_GPS_RADIO_DELTA_MILLIS = 6_000L
    /**
     * signatureFor discards any frame whose primary-cell timing advance is above this.
     */
    private const val MAX_ESTIMATION_TIMING_ADVANCE = 25

    /**
     * Data-class equality on all these fields detects a serving change, so a different timing
     * advance alone counts as a new signature.
     */
    private data class Signature(
        val plmn: String?,
        val tac: Int,
        val enb: Long,
        val cell: Int,
        val pci: Int,
        val earfcn: Int,
        val timingAdvance: Int,
    )

    private data class RsrpSupport(
        val rsrp: Int,
        val earfcn: Int,
    )

    fun mergeRecordedAndReconstructed(
        recorded: List<StationEstimationObservation>,
        frames: List<ReplayFrame>,
        mapSamples: List<LocationTrackSample>,
    ): List<StationEstimationObservation> {
        val reconstructed = fromReplay(frames, mapSamples)
        /**
         * Recorded entries are never checked against each other; only reconstructed candidates are
         * filtered.
         */
        if (reconstructed.isEmpty()) return recorded.sortedBy { it.capturedAtMillis }
        val merged = recorded.sortedBy { it.capturedAtMillis }.toMutableList()
        reconstructed.forEach { candidate ->
            val duplicate = merged.any { current -> current.matchesServingChange(candidate) }
            if (!duplicate) merged += candidate
        }
        return merged.sortedBy { it.capturedAtMillis }
    }

    fun fromReplay(
        frames: List<ReplayFrame>,
        mapSamples: List<LocationTrackSample>,
    ): List<StationEstimationObservation> {
        if (frames.isEmpty() || mapSamples.isEmpty()) return emptyList()
        val orderedGps = mapSamples.sortedBy { it.capturedAtMillis }
        // A null subscription is its own key, so changes are tracked separately per subscription.
        val lastSignatureBySubscription = mutableMapOf<Int?, Signature>()
        val observations = mutableListOf<StationEstimationObservation>()
        var gpsIndex = 0

        frames.sortedBy { it.capturedAtMillis }.forEach { frame ->
            val signature = signatureFor(frame.snapshot) ?: return@forEach
            val subscription = frame.subscriptionId
            // Only the first frame of a run of identical signatures yields an observation, and
            // frames without a signature leave the stored one unchanged.
            if (lastSignatureBySubscription[subscription] == signature) return@forEach
            lastSignatureBySubscription[subscription] = signature
            // Advance to the last GPS sample not later than the frame (stays at 0 if none is).
            while (
                gpsIndex + 1 < orderedGps.size &&
                orderedGps[gpsIndex + 1].capturedAtMillis <= frame.capturedAtMillis
            ) {
                gpsIndex++
            }
            // Compares the samples at gpsIndex and gpsIndex + 1. For example, GPS at 1000 and 5000
            // with a frame at 4200 gives distances 3200 and 800, so the 5000 sample wins. If the
            // subscription filter removes both samples, the frame is skipped.
            val nearest = listOfNotNull(
                orderedGps.getOrNull(gpsIndex),
                orderedGps.getOrNull(gpsIndex + 1),
            ).filter { gps ->
                gps.subscriptionId == frame.subscriptionId ||
                    gps.subscriptionId == null ||
                    frame.subscriptionId == null
            }.minByOrNull { gps -> kotlin.math.abs(gps.capturedAtMillis - frame.capturedAtMillis) }
                ?: return@forEach
            // The signature was stored before this check, so a frame at 10000 whose nearest GPS is
            // at 3000 (7000 apart) is dropped, and later identical frames are not retried.
            if (kotlin.math.abs(nearest.capturedAtMillis - frame.capturedAtMillis) > MAX_GPS_RADIO_DELTA_MILLIS) return@forEach
            val rsrp = rsrpSupportFor(frame.snapshot, signature.enb)
            observations += StationEstimationObservation(
                capturedAtMillis = frame.capturedAtMillis,
                gpsCapturedAtMillis = nearest.capturedAtMillis,
                subscriptionId = frame.subscriptionId,
                plmn = signature.plmn,
                tac = signature.tac,
                enb = signature.enb,
                cell = signature.cell,
                pci = signature.pci,
                earfcn = signature.earfcn,
                timingAdvance = signature.timingAdvance,
                latitude = nearest.latitude,
                longitude = nearest.longitude,
                accuracyMeters = nearest.accuracyMeters,
                bearingDegrees = nearest.bearingDegrees,
                speedKmh = nearest.speedKmh,
                auxiliaryRsrp = rsrp?.rsrp,
                auxiliaryRsrpEarfcn = rsrp?.earfcn,
            )
        }
        return observations
    }

    private fun signatureFor(snapshot: NetworkSnapshot): Signature? {
        if (snapshot.isEnbIdentityTemporarilyInvalid) return null
        val primary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return null
        val raw = primary.raw
        val station = StationResolver.from(primary, snapshot.carrier) ?: return null
        // A null or out-of-range timing advance rejects the frame instead of recording it as
        // unknown.
        val timingAdvance = raw.timingAdvance?.takeIf { it in 0..MAX_ESTIMATION_TIMING_ADVANCE } ?: return null
        // 0..503 is the LTE physical cell ID range.
        if (raw.pci !in 0..503 || raw.earfcn < 0) return null
        return Signature(
            plmn = snapshot.plmn,
            tac = station.tac,
            enb = station.enb,
            cell = station.cell,
            pci = raw.pci,
            earfcn = raw.earfcn,
            timingAdvance = timingAdvance,
        )
    }

    /**
     * Identity must match exactly, including subscription. Capture times may differ by up to the
     * window, so observations 6000 ms apart match but 6001 ms apart do not.
     */
    private fun StationEstimationObservation.matchesServingChange(other: StationEstimationObservation): Boolean =
        subscriptionId == other.subscriptionId &&
            plmn == other.plmn &&
            tac == other.tac &&
            enb == other.enb &&
            cell == other.cell &&
            pci == other.pci &&
            earfcn == other.earfcn &&
            timingAdvance == other.timingAdvance &&
            abs(capturedAtMillis - other.capturedAtMillis) <= MAX_GPS_RADIO_DELTA_MILLIS

    /**
     * Returns the strongest RSRP among non-neighbor cells, including the primary, that resolve to
     * the target eNB. Readings outside -140..-44 dBm or with a negative EARFCN are ignored, and
     * null is returned when none qualify.
     */
    private fun rsrpSupportFor(snapshot: NetworkSnapshot, targetEnb: Long): RsrpSupport? =
        snapshot.cells.asSequence()
            .filter { it.role != CellRole.NEIGHBOR }
            .mapNotNull { cell ->
                val rsrp = cell.raw.rsrp?.takeIf { it in -140..-44 && cell.raw.earfcn >= 0 } ?: return@mapNotNull null
                val station = StationResolver.from(cell, snapshot.carrier) ?: return@mapNotNull null
                if (station.enb != targetEnb) return@mapNotNull null
                RsrpSupport(rsrp, cell.raw.earfcn)
            }
            .maxByOrNull { it.rsrp }
}
