/*
 * Integer codes for a cell's connection status; the comparators here test the raw values 1 and 2.
 */
package tw.quaverio.telecom

object CellConnectionStatus {
    const val NONE: Int = 0
    const val PRIMARY_SERVING: Int = 1
    const val SECONDARY_SERVING: Int = 2
}
