/*
 * Immutable value record of a stored position with uncertainty, weighting, sector and observation
 * data; sectors defaults to empty, solverRevision to zero.
 */
package tw.quaverio.telecom

data class StoredStationPositionEstimate(
    val locationId: Int,
    val latitude: Double,
    val longitude: Double,
    val uncertaintyMeters: Float,
    val confidenceWeight: Float,
    val sectorCenterDegrees: Float?,
    val sectorCount: Int?,
    val pci: Int,
    val observedAtMillis: Long,
    val observationCount: Int,
    val sectors: List<StoredStationSector> = emptyList(),
    val solverRevision: Int = 0
)
