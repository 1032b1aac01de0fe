/*
 * Radio access technologies, each paired with the label text used in events.
 */
package tw.quaverio.telecom

enum class RadioAccessTechnology(val eventLabel: String) {
    LTE("LTE"),
    NR_SA("5G SA"),
    WCDMA("WCDMA"),
    UNKNOWN("Unknown"),
}
