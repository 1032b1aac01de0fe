/*
 * Notification icon choices, each pairing a stored preference value with a display label.
 */
package tw.quaverio.telecom

enum class MonitoringNotificationIcon(
    val preferenceValue: String,
    val label: String
) {
    TOWER("tower", "基地台圖示"),
    ZHEN("zhen", "蓁字圖示")
}
