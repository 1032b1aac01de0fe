/*
 * Immutable value pairing a nullable plmn with enb and pci, compared by all three.
 */
package tw.quaverio.telecom

data class ActiveMapStationIdentity(
    val plmn: String?,
    val enb: Long,
    val pci: Int,
)
