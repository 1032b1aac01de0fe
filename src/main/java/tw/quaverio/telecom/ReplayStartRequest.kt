package tw.quaverio.telecom

/**
 * Taken by startReplay under the lock; subscription and fallback snapshot may be null.
 */
internal data class ReplayStartRequest(
    val subscriptionId: Int?,
    val fallbackSnapshot: NetworkSnapshot?,
    val rrcStatus: RrcDisplayStatus,
    val isNonDataSim: Boolean,
    val snrSupported: Boolean,
)
