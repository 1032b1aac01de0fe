/*
 * Alert threshold choices, each pairing a stored preference string with a display label.
 */
package tw.quaverio.telecom

enum class NearbyStationAlertThreshold(val preferenceValue: String, val label: String) {
    NEARBY("nearby", "站台可能就在附近"),
    VERY_NEARBY("very_nearby", "站台應該就在身旁"),
    CUSTOM("custom", "自訂通知門檻")
}
