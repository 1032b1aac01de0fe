/*
 * Pairs a network snapshot with its subscription ID, which may be null.
 */
package tw.quaverio.telecom

internal data class DatabaseSnapshot(
    val snapshot: NetworkSnapshot,
    val subscriptionId: Int?,
)
