/*
 * Scopes held metrics per subscription and cell. A null subscription is its own key.
 */
package tw.quaverio.telecom

internal data class LteMetricHoldKey(
    val subscriptionId: Int?,
    val cell: LteSignalIdentity,
)
