/*
 * CSV layouts told apart by their column count, from 14 columns down to 9.
 */
package tw.quaverio.telecom

internal enum class CsvFormat(val columnCount: Int) {
    CURRENT(14),
    PREVIOUS(13),
    LEGACY(12),
    OLDER_LEGACY(11),
    OLDEST_LEGACY(10),
    ANCIENT_LEGACY(9);
}
