/*
 * Orders neighbor signal observations oldest first by capturedAtMillis; equal timestamps compare
 * as 0.
 */
package tw.quaverio.telecom

import kotlin.comparisons.compareValues

private class NeighborCapturedAtComparator : Comparator<NeighborSignalObservation> {
    override fun compare(a: NeighborSignalObservation, b: NeighborSignalObservation): Int =
        compareValues(a.capturedAtMillis, b.capturedAtMillis)
}
