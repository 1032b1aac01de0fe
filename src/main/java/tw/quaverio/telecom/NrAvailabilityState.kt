package tw.quaverio.telecom

/**
 * File-private, so only code in this file can refer to these states.
 */
internal enum class NrAvailabilityState {
    UNKNOWN,
    NONE,
    RESTRICTED,
    NOT_RESTRICTED,
    CONNECTED,
}
