/*
 * Orders station sectors by ascending pci, with a null pci sorting first.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class ReadDatabaseNestedPciComparator : Comparator<StoredStationSector> {
    override fun compare(left: StoredStationSector, right: StoredStationSector): Int =
        compareValues(left.pci, right.pci)
}
