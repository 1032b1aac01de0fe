/*
 * Four states: checking, in Taiwan, outside Taiwan, or location unavailable.
 */
package tw.quaverio.telecom

enum class TaiwanStatus {
    CHECKING,
    IN_TAIWAN,
    OUTSIDE_TAIWAN,
    LOCATION_UNAVAILABLE,
}
