/*
 * Builds a replay timeline of station position estimates, keyed by PLMN and eNB. Recorded and
 * reconstructed observations are merged, and neighbor and known-station evidence is taken from the
 * frames and map samples. Each station's observations are sorted, and a few checkpoint times are
 * chosen from them. At each checkpoint, everything seen up to that time is passed to
 * StationPositionEstimator. Progress is reported once per station group.
 */
package tw.quaverio.telecom

internal object ReplayStationTimelineBuilder {
    fun build(
        frames: List<ReplayFrame>,
        mapSamples: List<LocationTrackSample>,
        recorded: List<StationEstimationObservation>,
        onProgress: (Float) -> Unit = {},
    ): ReplayStationTimeline {
        val observations = StationEstimationObservationBuilder.mergeRecordedAndReconstructed(
            recorded,
            frames,
            mapSamples,
        )
        val (neighbors, knownStationEvidence) = NeighborSignalEvidence.fromReplay(
            frames,
            mapSamples,
        )
        // Neighbors are indexed by serving-cell triple, so each checkpoint looks up only the
        // neighbors of its own candidate cells.
        val neighborsByServingCell = neighbors.groupBy { Triple(it.plmn, it.earfcn, it.pci) }
        val groups = observations.groupBy { it.plmn to it.enb }
        // Returning early here also keeps the call to observations.last() below from running on an
        // empty list.
        if (groups.isEmpty()) {
            onProgress(1f)
            return ReplayStationTimeline.EMPTY
        }
        // The last frame time is preferred, so checkpoints can extend past a station's last
        // observation to the end of the replay.
        val finalTimestamp = frames.lastOrNull()?.capturedAtMillis ?: observations.last().capturedAtMillis
        val timelines = buildMap {
            groups.entries.forEachIndexed { index, (key, value) ->
                val sorted = value.sortedBy { it.capturedAtMillis }
                // Checkpoints are taken at observation counts 1, the total, and each power of two
                // below the total. For 10 observations that gives 1, 10, 2, 4 and 8. The set drops
                // duplicates, such as 1 twice for a single observation.
                val stationCheckpoints = linkedSetOf<Int>()
                stationCheckpoints += 1
                stationCheckpoints += sorted.size
                var power = 2
                while (power < sorted.size) {
                    stationCheckpoints += power
                    power *= 2
                }
                // Counts are 1-based, so count n maps to sorted[n - 1]. Observations with equal
                // times collapse through distinct().
                val checkpointTimes = stationCheckpoints
                    .filter { it in 1..sorted.size }
                    .map { sorted[it - 1].capturedAtMillis }
                    .let { times ->
                        if (finalTimestamp > sorted.last().capturedAtMillis) {
                            times + finalTimestamp
                        } else {
                            times
                        }
                    }
                    .distinct()
                    .sorted()
                val checkpoints = ArrayList<ReplayStationTimeline.Checkpoint>(checkpointTimes.size)
                for (timestamp in checkpointTimes) {
                    val prefix = sorted.takeWhile { it.capturedAtMillis <= timestamp }
                    // takeWhile stops at the first later entry, so this prefix is correct only if
                    // knownStationEvidence is in time order.
                    val knownPrefix = knownStationEvidence.takeWhile { it.capturedAtMillis <= timestamp }
                    // The candidate cells are those this station was seen on, plus known-station
                    // cells that match the same PLMN and eNB.
                    val candidateCells = prefix.map { Triple(it.plmn, it.earfcn, it.pci) }
                        .plus(
                            knownPrefix.asSequence()
                                .filter { it.plmn == key.first && it.enb == key.second }
                                .map { Triple(it.plmn, it.earfcn, it.pci) }
                                .toList(),
                        )
                        .toSet()
                    // The grouped map holds neighbors from every time, so later ones are filtered
                    // out again here.
                    val involvedNeighbors = candidateCells
                        .flatMap { neighborsByServingCell[it].orEmpty() }
                        .filter { it.capturedAtMillis <= timestamp }
                    val estimates = StationPositionEstimator.estimate(
                        prefix,
                        involvedNeighbors,
                        knownPrefix,
                    )
                    val previous = checkpoints.lastOrNull()?.estimates.orEmpty()
                    // Keep the previous positioned estimates when the new checkpoint has no position.
                    checkpoints += ReplayStationTimeline.Checkpoint(
                        timestamp,
                        if (estimates.none { it.hasPosition } && previous.any { it.hasPosition }) {
                            previous
                        } else {
                            estimates
                        },
                    )
                }
                put(key, checkpoints)
                // With 3 groups, this reports 1/3, 2/3 and then 1.
                onProgress((index + 1).toFloat() / groups.size)
            }
        }
        return ReplayStationTimeline(timelines)
    }
}
