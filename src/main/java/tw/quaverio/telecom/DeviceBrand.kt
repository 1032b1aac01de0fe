/*
 * Groups a brand's label, logo resource id and set of alias strings, compared by value.
 */
package tw.quaverio.telecom

internal data class DeviceBrand(
    val label: String,
    val logoRes: Int,
    val aliases: Set<String>
)
