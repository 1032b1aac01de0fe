package tw.quaverio.telecom

/**
 * File-private, so only code in this file can use it.
 */
internal enum class NotificationPreference {
    NEARBY,
    SPECIAL_STATION,
    UNEXPECTED_SIGNAL,
    DISTANT_STATION,
}
