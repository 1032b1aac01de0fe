/*
 * Lists five bottom tabs, each pairing a label with a glyph string.
 */
package tw.quaverio.telecom

internal enum class BottomTab(
    val label: String,
    val glyph: String,
) {
    TOWERS("基地台", ""),
    MAP("地圖", ""),
    EVENTS("事件", "◉"),
    DATABASE("資料庫", "▤"),
    MENU("選單", "☰"),
}
