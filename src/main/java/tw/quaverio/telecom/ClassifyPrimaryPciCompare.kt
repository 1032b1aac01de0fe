package tw.quaverio.telecom

class ClassifyPrimaryPciCompare<T>(
    private val primary: RawLteCell
) : Comparator<T> {
    /**
     * Ascending, so cells sharing the primary's pci sort after the rest.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as RawLteCell).pci == primary.pci,
        (b as RawLteCell).pci == primary.pci
    )
}
