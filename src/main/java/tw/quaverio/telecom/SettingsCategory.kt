/*
 * Enumerates the settings categories, each paired with the display label it carries.
 */
package tw.quaverio.telecom

internal enum class SettingsCategory(val label: String) {
    ALL("全部"),
    DISPLAY_STATION("顯示/基地台"),
    NOTIFICATIONS_SOUNDS("通知/音效"),
    LOCATION_MAP("定位/地圖"),
    EVENTS_DATABASE("事件/資料庫"),
    TEST("測試"),
}
