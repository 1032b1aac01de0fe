package tw.quaverio.telecom

/**
 * Private to this file; subscription and fallback snapshot may be null.
 */
internal data class ReplayStartRequest(
    val subscriptionId: Int?,
    val fallbackSnapshot: NetworkSnapshot?,
    val rrcStatus: RrcDisplayStatus,
    val isNonDataSim: Boolean,
    val snrSupported: Boolean,
)
