/*
 * Roles a cell can take, each carrying a short label such as P, S1 or N.
 */
package tw.quaverio.telecom

enum class CellRole(val label: String) {
    PRIMARY("P"),
    SECONDARY_1("S1"),
    SECONDARY_2("S2"),
    SECONDARY_3("S3"),
    SECONDARY_4("S4"),
    NEIGHBOR("N")
}
