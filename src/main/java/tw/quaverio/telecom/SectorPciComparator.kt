/*
 * Orders sectors by pci ascending, lowest pci first.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class SectorPciComparator : Comparator<StationSector> {
    override fun compare(a: StationSector, b: StationSector): Int = compareValues(a.pci, b.pci)
}
