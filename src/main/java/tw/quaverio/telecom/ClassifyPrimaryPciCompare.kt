/*
 * Sorts cells that do not share the primary's PCI first, because false sorts before true.
 */
package tw.quaverio.telecom

class ClassifyPrimaryPciCompare(
    private val primary: RawLteCell
) : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int = compareValues(
        a.pci == primary.pci,
        b.pci == primary.pci
    )
}
