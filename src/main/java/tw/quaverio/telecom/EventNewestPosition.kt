/*
 * Two choices, each pairing a stored preference string with a display label.
 */
package tw.quaverio.telecom

enum class EventNewestPosition(val preferenceValue: String, val label: String) {
    BOTTOM("bottom", "最下面"),
    TOP("top", "最上面"),
}
