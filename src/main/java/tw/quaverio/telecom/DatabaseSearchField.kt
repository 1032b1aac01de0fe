/*
 * Fields that a database search can target, each with its display name.
 */
package tw.quaverio.telecom

internal enum class DatabaseSearchField(val label: String) {
    ENB("eNB"), PCI("PCI"), TAC("TAC")
}
