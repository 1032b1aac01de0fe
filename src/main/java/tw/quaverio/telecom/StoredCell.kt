/*
 * Pairs a cell number and pci with the bands recorded for it.
 */
package tw.quaverio.telecom

data class StoredCell(
    val cell: Int,
    val pci: Int,
    val bands: List<StoredBand>
)
