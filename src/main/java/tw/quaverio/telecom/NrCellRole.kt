/*
 * Defines the three NR cell roles, each with a short text label.
 */
package tw.quaverio.telecom

enum class NrCellRole(val label: String) {
    PRIMARY("P"),
    SECONDARY("S1"),
    NEIGHBOR("N")
}
