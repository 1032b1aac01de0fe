/*
 * Lists nine actions, each carrying a fixed snake_case preferenceValue that matches its constant's
 * name in lowercase.
 */
package tw.quaverio.telecom

internal enum class TowerActionId(val preferenceValue: String) {
    SIM("sim"),
    REPLAY("replay"),
    SAVE_PROJECT("save_project"),
    IMPORT_PROJECT("import_project"),
    RRC_KEEP_ALIVE("rrc_keep_alive"),
    NETWORK_CHART("network_chart"),
    PRIVACY("privacy"),
    CONTINUOUS_DOWNLOAD("continuous_download"),
    CONTINUOUS_UPLOAD("continuous_upload")
}
