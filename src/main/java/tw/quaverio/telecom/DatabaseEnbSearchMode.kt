/*
 * Search modes for eNB lookups, each carrying its display label.
 */
package tw.quaverio.telecom

internal enum class DatabaseEnbSearchMode(val label: String) {
    FUZZY("模糊搜尋"),
    ADVANCED("精確搜尋"),
}
