/*
 * Immutable record pairing one cell's identifiers and RSRP with a location fix and its accuracy.
 */
package tw.quaverio.telecom

data class NeighborSignalObservation(
    val capturedAtMillis: Long,
    val subscriptionId: Int?,
    val plmn: String,
    val earfcn: Int,
    val pci: Int,
    val rsrp: Int,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float
) {
    /**
     * Recomputed on every read and kept out of equals and hashCode.
     */
    val proximityHint: NeighborProximityHint
        get() = NeighborSignalEvidence.classify(earfcn, rsrp)
}
