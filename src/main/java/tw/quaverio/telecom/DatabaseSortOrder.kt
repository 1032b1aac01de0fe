/*
 * Two sort orders, each pairing a stored preference string with a display label.
 */
package tw.quaverio.telecom

enum class DatabaseSortOrder(
    val preferenceValue: String,
    val label: String
) {
    MOST_RECENT("most_recent", "最近連接的站台"),
    MOST_CONNECTED("most_connected", "連接次數最多的站台")
}
