/*
 * The three RRC display states: unavailable, connected or idle.
 */
package tw.quaverio.telecom

enum class RrcDisplayStatus {
    UNAVAILABLE,
    CONNECTED,
    IDLE
}
