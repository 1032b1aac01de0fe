/*
 * Identifies one observed cell. Capture time defaults to zero and the coordinates to null.
 */
package tw.quaverio.telecom

data class KnownStationCell(
    val plmn: String,
    val enb: Long,
    val earfcn: Int,
    val pci: Int,
    val capturedAtMillis: Long = 0L,
    val latitude: Double? = null,
    val longitude: Double? = null
)
