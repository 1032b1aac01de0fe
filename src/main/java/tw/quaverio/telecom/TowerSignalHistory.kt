/*
 * Mutable per-band strength map kept in insertion order, plus nullable primary-band fields.
 */
package tw.quaverio.telecom

internal class TowerSignalHistory {
    val byBand: MutableMap<String, Int> = LinkedHashMap<String, Int>()
    var primaryBandId: String? = null
    var primaryStrength: Int? = null
    var observedAtMillis: Long? = null
}
