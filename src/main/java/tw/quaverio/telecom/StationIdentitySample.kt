package tw.quaverio.telecom

/**
 * Pairs the two values StationIdentityPrivacy masks.
 */
private data class StationIdentitySample(
    val tac: Int,
    val enb: Long
)
