/*
 * One throughput reading at a capture time, optionally tied to a subscription.
 */
package tw.quaverio.telecom

data class NetworkSpeedSample(
    val capturedAtMillis: Long,
    val downloadBytesPerSecond: Long,
    val uploadBytesPerSecond: Long,
    val subscriptionId: Int? = null,
)
