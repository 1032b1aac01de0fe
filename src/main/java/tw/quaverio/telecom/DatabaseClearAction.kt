/*
 * Clear choices with display labels; the flag separates wiping only position estimates from
 * deleting the station records themselves.
 */
package tw.quaverio.telecom

internal enum class DatabaseClearAction(
    val label: String,
    val clearPositionEstimatesOnly: Boolean,
) {
    POSITION_ESTIMATES(
        label = "僅清除站台定位推估資料",
        clearPositionEstimatesOnly = true,
    ),
    STATIONS(
        label = "刪除站台資料",
        clearPositionEstimatesOnly = false,
    ),
}
