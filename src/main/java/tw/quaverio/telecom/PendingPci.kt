/*
 * Pairs a pci value with a sightings count, and data-class equality compares both fields.
 */
package tw.quaverio.telecom

internal data class PendingPci(
    val pci: Int,
    val sightings: Int,
)
