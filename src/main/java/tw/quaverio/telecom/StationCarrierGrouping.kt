/*
 * Lets Kotlin's Grouping operations, such as eachCount, run over estimates, grouped by an Int key
 * computed for each element.
 */
package tw.quaverio.telecom

import kotlin.collections.Grouping

internal class StationCarrierGrouping(
    private val source: Iterable<StationPositionEstimate>,
) : Grouping<StationPositionEstimate, Int> {
    override fun sourceIterator(): Iterator<StationPositionEstimate> = source.iterator()

    /**
     * The key is the carrier accent converted to Int, looked up from the estimate's plmn with null
     * as the second argument.
     */
    override fun keyOf(element: StationPositionEstimate): Int =
        Carrier.fromNetwork(element.key.plmn, null).accent.toInt()
}
