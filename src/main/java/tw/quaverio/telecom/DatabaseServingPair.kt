/*
 * A serving-cell identity, and data-class equality compares all five fields.
 */
package tw.quaverio.telecom

internal data class DatabaseServingPair(
    val rat: RadioAccessTechnology,
    val plmn: String,
    val tac: Int,
    val enb: Long,
    val pci: Int,
)
