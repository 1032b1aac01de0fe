/*
 * Pairs a detected chipset with the display text chosen alongside it.
 */
package tw.quaverio.telecom

internal data class ChipsetResult(val chipset: Chipset, val evidence: String)
