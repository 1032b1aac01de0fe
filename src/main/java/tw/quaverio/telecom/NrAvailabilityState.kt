package tw.quaverio.telecom

/**
 * The NR state that the service state reports, as TelephonyReader reads it.
 */
internal enum class NrAvailabilityState {
    UNKNOWN,
    NONE,
    RESTRICTED,
    NOT_RESTRICTED,
    CONNECTED,
}
