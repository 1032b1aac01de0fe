package tw.quaverio.telecom

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

class StationDatabaseRepository {
    companion object {
        private val VALID_TAC_RANGE = 0..65535
        private val VALID_ENB_RANGE = 0L..268435455L
        private val VALID_PCI_RANGE = 0..503
    }

private fun parseStoredStationSectors(value: String): List<StoredStationSector>? {
    if (value.isBlank()) {
        return emptyList()
    }
    // Any malformed or out-of-range sector rejects the whole list.
    return buildList {
        value.split(',').forEach { item ->
            val parts = item.split(':', limit = 2)
            if (parts.size != 2) {
                return null
            }
            val pci = parts[0].toIntOrNull() ?: return null
            val center = parts[1].toFloatOrNull() ?: return null
            if (pci !in VALID_PCI_RANGE || center !in 0.0f..360.0f) {
                return null
            }
            add(
                StoredStationSector(
                    pci = pci,
                    centerDegrees = center,
                ),
            )
        }
    }
        .distinctBy { sector -> sector.pci }
        .sortedBy { sector -> sector.pci }
}

private fun parseStationPositionEstimates(value: String): List<StationPositionCsvEntry>? {
    val entries = mutableListOf<StationPositionCsvEntry>()
    value.split('|')
        .filter(String::isNotBlank)
        .forEach { item ->
            val parts = item.split(':')
            if (parts.size !in 12..15) {
                return null
            }
            val incomingOperator = parts[0].takeIf(String::isNotBlank) ?: return null
            val tacValue = parts.getOrNull(1)?.toIntOrNull() ?: return null
            val enbIdValue = parts.getOrNull(2)?.toLongOrNull() ?: return null
            val estimateLocationId = parts.getOrNull(3)?.toIntOrNull() ?: return null
            val latitude = parts.getOrNull(4)?.toDoubleOrNull() ?: return null
            val longitude = parts.getOrNull(5)?.toDoubleOrNull() ?: return null
            val uncertainty = parts.getOrNull(6)?.toFloatOrNull() ?: return null
            val confidence = parts.getOrNull(7)?.toFloatOrNull() ?: return null
            val sectorCenter = parts.getOrNull(8)
                ?.takeIf(String::isNotBlank)
                ?.toFloatOrNull()
            if (sectorCenter == null && parts[8].isNotBlank()) {
                return null
            }
            val sectorCount = if (parts.size >= 13) {
                parts.getOrNull(9)
                    ?.takeIf(String::isNotBlank)
                    ?.toIntOrNull()
                    .also { value ->
                        if (value == null && parts[9].isNotBlank()) {
                            return null
                        }
                    }
            } else {
                null
            }
            // Rows with 13 or more columns carry the sector count, which shifts the following columns by one.
            val legacySeenOffset = if (parts.size >= 13) 1 else 0
            val observedPci = parts.getOrNull(9 + legacySeenOffset)?.toIntOrNull() ?: return null
            val lastSeenMillis = parts.getOrNull(10 + legacySeenOffset)?.toLongOrNull() ?: return null
            val observationCount = parts.getOrNull(11 + legacySeenOffset)?.toIntOrNull() ?: return null
            val estimateSectors = if (parts.size >= 14) {
                parseStoredStationSectors(parts[13])
                    ?: return null
            } else {
                emptyList()
            }
            val solverRevision = if (parts.size >= 15) {
                parts[14].toIntOrNull()?.coerceAtLeast(0)
                    ?: return null
            } else {
                0
            }
            if (
                tacValue !in VALID_TAC_RANGE ||
                enbIdValue !in VALID_ENB_RANGE ||
                estimateLocationId <= 0 ||
                latitude !in -90.0..90.0 ||
                longitude !in -180.0..180.0 ||
                uncertainty <= 0.0f ||
                confidence < 0.0f ||
                observedPci !in VALID_PCI_RANGE ||
                lastSeenMillis < 0L ||
                observationCount < 2 ||
                (sectorCenter != null && sectorCenter !in 0.0f..360.0f) ||
                (sectorCount != null && sectorCount !in 2..4)
            ) {
                return null
            }
            entries += StationPositionCsvEntry(
                station = StoredStation(
                    operator = incomingOperator,
                    tac = tacValue,
                    enbId = enbIdValue,
                    displayPci = 0,
                    discoveredAtMillis = lastSeenMillis,
                    lastSeenAtMillis = lastSeenMillis,
                    sectors = emptyList(),
                ),
                estimate = StoredStationPositionEstimate(
                    locationId = estimateLocationId,
                    latitude = latitude,
                    longitude = longitude,
                    uncertaintyMeters = uncertainty,
                    confidenceWeight = confidence,
                    sectorCenterDegrees = sectorCenter,
                    sectorCount = sectorCount,
                    pci = observedPci,
                    observedAtMillis = lastSeenMillis,
                    observationCount = observationCount,
                    sectors = estimateSectors,
                    solverRevision = solverRevision,
                ),
            )
        }
    return entries
}

private fun mergePositionEstimates(
    current: List<StoredStationPositionEstimate>,
    incoming: List<StoredStationPositionEstimate>,
): List<StoredStationPositionEstimate> {
    val merged = current.toMutableList()
    incoming
        .sortedBy(StoredStationPositionEstimate::observedAtMillis)
        .forEach { candidate ->
            val previous = merged
                .filter { existing ->
                    existing.overlapsPhysicalLocation(candidate) ||
                        existing.sharesObservedPci(candidate)
                }
                .maxByOrNull(StoredStationPositionEstimate::observedAtMillis)
            val next = if (previous == null) {
                // A new location keeps its id unless that id is already taken.
                val locationId = if (merged.any { estimate -> estimate.locationId == candidate.locationId }) {
                    (merged.maxOfOrNull(StoredStationPositionEstimate::locationId) ?: 0) + 1
                } else {
                    candidate.locationId
                }
                candidate.copy(locationId = locationId)
            } else {
                mergePhysicalPositionState(previous, candidate)
            }
            merged += next
        }
    return normalizePositionEstimates(merged)
}

private fun <T> List<T>.anyIndexedPair(predicate: (T, T) -> Boolean): Boolean {
    for (leftIndex in indices) {
        for (rightIndex in leftIndex + 1 until size) {
            if (predicate(this[leftIndex], this[rightIndex])) {
                return true
            }
        }
    }
    return false
}

private fun mergePhysicalPositionState(
    previous: StoredStationPositionEstimate,
    candidate: StoredStationPositionEstimate,
): StoredStationPositionEstimate {
    val distanceMeters = previous.distanceTo(candidate)
    val legacySolver = previous.solverRevision < 4
    val mergeThreshold = max(
        90.0,
        hypot(
            previous.uncertaintyMeters.toDouble(),
            candidate.uncertaintyMeters.toDouble(),
        ) * 3.0,
    )
    val strongSinglePassUpdate =
        candidate.confidenceWeight >= max(0.55f, previous.confidenceWeight + 0.12f)
    val shouldMerge = legacySolver || distanceMeters <= mergeThreshold || strongSinglePassUpdate
    val sameEstimate = distanceMeters <= mergeThreshold
    // Weights grow with confidence and shrink with the square of the uncertainty.
    val aggregateConfidence = max(0.02f, previous.confidenceWeight).toDouble() /
        (max(24f, previous.uncertaintyMeters) * max(24f, previous.uncertaintyMeters))
    val candidateConfidence = max(0.02f, candidate.confidenceWeight).toDouble() /
        (max(24f, candidate.uncertaintyMeters) * max(24f, candidate.uncertaintyMeters))
    val totalConfidence = aggregateConfidence + candidateConfidence
    val latitude = when {
        !shouldMerge -> previous.latitude
        !sameEstimate -> candidate.latitude
        totalConfidence <= 0.0 -> candidate.latitude
        else -> (
            previous.latitude * aggregateConfidence +
                candidate.latitude * candidateConfidence
            ) / totalConfidence
    }
    val longitude = when {
        !shouldMerge -> previous.longitude
        !sameEstimate -> candidate.longitude
        totalConfidence <= 0.0 -> candidate.longitude
        else -> (
            previous.longitude * aggregateConfidence +
                candidate.longitude * candidateConfidence
            ) / totalConfidence
    }
    val mergedConfidence = when {
        !shouldMerge -> previous.confidenceWeight
        !sameEstimate -> candidate.confidenceWeight
        else -> (
            max(previous.confidenceWeight, candidate.confidenceWeight) +
                minOf(previous.confidenceWeight, candidate.confidenceWeight) * 0.35f
            ).coerceAtMost(1f)
    }
    val mergedUncertainty = when {
        !shouldMerge -> previous.uncertaintyMeters
        !sameEstimate -> candidate.uncertaintyMeters
        else -> (
            minOf(previous.uncertaintyMeters, candidate.uncertaintyMeters) *
                (1f - minOf(previous.confidenceWeight, candidate.confidenceWeight) * 0.12f)
            ).coerceAtLeast(24f)
    }
    val mergedSectors = mergeObservedSectors(previous, candidate)
    val preferCandidateIdentity =
        shouldMerge && candidate.confidenceWeight >= previous.confidenceWeight * 0.75f
    return StoredStationPositionEstimate(
        locationId = previous.locationId,
        latitude = latitude,
        longitude = longitude,
        uncertaintyMeters = mergedUncertainty,
        confidenceWeight = mergedConfidence,
        sectorCenterDegrees = mergedSectors.firstOrNull { sector -> sector.pci == candidate.pci }
            ?.centerDegrees ?: previous.sectorCenterDegrees,
        sectorCount = (if (preferCandidateIdentity) candidate.sectorCount else null) ?: previous.sectorCount,
        pci = candidate.pci,
        observedAtMillis = max(previous.observedAtMillis, candidate.observedAtMillis),
        observationCount = max(previous.observationCount, candidate.observationCount),
        sectors = mergedSectors,
        solverRevision = if (shouldMerge) candidate.solverRevision else previous.solverRevision,
    )
}

private fun StoredStationPositionEstimate.sharesObservedPci(
    other: StoredStationPositionEstimate,
): Boolean {
    return observedPcis().intersect(other.observedPcis()).isNotEmpty()
}

private fun StoredStationPositionEstimate.observedPcis(): Set<Int> =
    (sectors.map { sector -> sector.pci } + pci).toSet()

private fun StoredStationPositionEstimate.distanceTo(
    other: StoredStationPositionEstimate,
): Double {
    val averageLatitude = (latitude + other.latitude) / 2.0
    val latitudeMeters = (other.latitude - latitude) * 110_540.0
    val longitudeMeters =
        (other.longitude - longitude) *
            111_320.0 *
            cos(Math.toRadians(averageLatitude))
    return hypot(longitudeMeters, latitudeMeters)
}

private fun mergeObservedSectors(
    first: StoredStationPositionEstimate,
    second: StoredStationPositionEstimate,
): List<StoredStationSector> {
    val firstSectors = first.sectors.ifEmpty {
        first.sectorCenterDegrees?.let { center ->
            listOf(StoredStationSector(first.pci, center))
        }.orEmpty()
    }
    val secondSectors = second.sectors.ifEmpty {
        second.sectorCenterDegrees?.let { center ->
            listOf(StoredStationSector(second.pci, center))
        }.orEmpty()
    }
    // Sectors with the same PCI are combined by a confidence-weighted circular mean of their centers.
    return (
        firstSectors.map { sector -> sector to first.confidenceWeight } +
            secondSectors.map { sector -> sector to second.confidenceWeight }
        )
        .groupBy { weightedSector -> weightedSector.first.pci }
        .map { (pci, observations) ->
            val totalY = observations.sumOf { (sector, weight) ->
                sin(Math.toRadians(sector.centerDegrees.toDouble())) * max(0.02f, weight)
            }
            val totalX = observations.sumOf { (sector, weight) ->
                cos(Math.toRadians(sector.centerDegrees.toDouble())) * max(0.02f, weight)
            }
            val centerDegrees =
                ((Math.toDegrees(atan2(totalY, totalX)) + 360.0) % 360.0).toFloat()
            StoredStationSector(pci = pci, centerDegrees = centerDegrees)
        }
        .sortedBy { sector -> sector.pci }
}
}
