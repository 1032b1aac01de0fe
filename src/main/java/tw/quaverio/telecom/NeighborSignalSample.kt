/*
 * Module-internal value holding optional RSRP and RSRQ readings with an unchangedCount.
 */
package tw.quaverio.telecom

internal data class NeighborSignalSample(
    val rsrp: Int?,
    val rsrq: Int?,
    val unchangedCount: Int
)
