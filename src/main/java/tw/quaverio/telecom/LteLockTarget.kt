/*
 * A requested lock is a set of LTE bands, optionally narrowed to one EARFCN.
 */
package tw.quaverio.telecom

data class LteLockTarget(
    val bands: Set<Int>,
    val earfcn: Int? = null
)
