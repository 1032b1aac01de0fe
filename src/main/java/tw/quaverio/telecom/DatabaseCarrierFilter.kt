/*
 * A labeled set of PLMN codes used to filter database entries by carrier.
 */
package tw.quaverio.telecom

internal data class DatabaseCarrierFilter(
    val label: String,
    val plmns: Set<String>,
)
