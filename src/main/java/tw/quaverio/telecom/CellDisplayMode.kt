/*
 * Each display mode pairs the string it is stored under in preferences with its user-facing label.
 */
package tw.quaverio.telecom

enum class CellDisplayMode(val preferenceValue: String, val label: String) {
    SECTOR_ONLY("sector_only", "僅射向"),
    SECTOR_AND_FREQUENCY("sector_and_frequency", "射向+頻率")
}
