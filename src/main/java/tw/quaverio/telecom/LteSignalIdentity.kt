/*
 * Equality compares all four fields, so any change of cell gives a new identity.
 */
package tw.quaverio.telecom

internal data class LteSignalIdentity(
    val earfcn: Int,
    val pci: Int,
    val eci: Long,
    val tac: Int,
)
