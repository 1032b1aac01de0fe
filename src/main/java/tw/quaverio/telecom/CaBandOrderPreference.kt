/*
 * Lists two band-ordering choices, each pairing a stored preference string with its display label.
 */
package tw.quaverio.telecom

enum class CaBandOrderPreference(val preferenceValue: String, val label: String) {
    SECONDARY_CELL_RETURN(
        "secondary_cell_return",
        "S Cell回傳順序優先",
    ),
    BANDWIDTH_RESOLUTION(
        "bandwidth_resolution",
        "頻寬解析順序優先",
    ),
}
