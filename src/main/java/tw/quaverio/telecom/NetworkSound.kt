/*
 * Sound cues for network conditions such as TAC changes or weak signal.
 */
package tw.quaverio.telecom

enum class NetworkSound {
    TAC_CHANGED,
    PRIMARY_FREQUENCY_CHANGED,
    WEAK_SIGNAL,
    DISCONNECTED,
    CONNECTED,
    SIGNAL_DETECTED,
}
