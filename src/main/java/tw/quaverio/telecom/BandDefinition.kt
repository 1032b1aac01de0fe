/*
 * Holds a labelled LTE band whose id ignores the set's iteration order.
 */
package tw.quaverio.telecom

data class BandDefinition(
    val label: String,
    val lteBand: String,
    val earfcns: Set<Int>,
    val isTdd: Boolean = false,
) {
    val id: String get() = "$label:${earfcns.sorted().joinToString(",")}"
}
