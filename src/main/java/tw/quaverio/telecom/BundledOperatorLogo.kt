/*
 * Pairs a resource id with an accent value stored as a Long.
 */
package tw.quaverio.telecom

internal data class BundledOperatorLogo(
    val resId: Int,
    val accent: Long,
)
