/*
 * Maps 3G network types to display labels; only HSDPA, HSUPA, HSPA and HSPA+ are flagged
 * RRC-connected.
 */
package tw.quaverio.telecom

enum class WcdmaNetworkType(val displayLabel: String, val isRrcConnected: Boolean) {
    UMTS("3G UMTS", false),
    WCDMA("3G WCDMA", false),
    HSDPA("3G HSDPA", true),
    HSUPA("3G HSUPA", true),
    HSPA("3G HSPA", true),
    HSPAP("3G HSPA+", true)
}
