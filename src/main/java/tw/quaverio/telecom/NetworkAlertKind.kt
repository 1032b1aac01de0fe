package tw.quaverio.telecom

/**
 * One kind per alert switch in AppSettings (notifyNearbyStation, notifySpecialStation,
 * notifySpecifiedStation, notifyUnexpectedSignal, notifyDistantStation, notifyNrSaConnection).
 */
enum class NetworkAlertKind {
    NEARBY_STATION,
    SPECIAL_STATION,
    SPECIFIED_STATION,
    UNEXPECTED_SIGNAL,
    DISTANT_STATION,
    NR_SA_CONNECTION,
}
