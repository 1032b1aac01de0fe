/*
 * Marks a WCDMA cell as active or measured, with one-letter labels.
 */
package tw.quaverio.telecom

enum class WcdmaCellRole(val label: String) {
    ACTIVE("A"),
    MEASURED("M")
}
