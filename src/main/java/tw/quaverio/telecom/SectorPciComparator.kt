package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class SectorPciComparator<T> : Comparator<T> {
    /**
     * Ascending by pci, so sectors come out in pci order.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as StationSector).pci, (b as StationSector).pci)
}
