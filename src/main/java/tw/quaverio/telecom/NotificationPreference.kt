package tw.quaverio.telecom

/**
 * The alert switches on the settings page that wait for system notifications to be allowed.
 */
internal enum class NotificationPreference {
    NEARBY,
    SPECIAL_STATION,
    UNEXPECTED_SIGNAL,
    DISTANT_STATION,
}
