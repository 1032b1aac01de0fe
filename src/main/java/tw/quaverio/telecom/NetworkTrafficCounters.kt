/*
 * Received and transmitted byte counts stamped with elapsed realtime and a source key.
 */
package tw.quaverio.telecom

internal data class NetworkTrafficCounters(
    val elapsedRealtimeMillis: Long,
    val receivedBytes: Long,
    val transmittedBytes: Long,
    val sourceKey: String,
)
