/*
 * Derives the current, peak and average rates from the samples on every read. With no samples,
 * current is null and every other figure is 0.
 */
package tw.quaverio.telecom

data class NetworkSpeedUiState(
    val samples: List<NetworkSpeedSample> = emptyList(),
) {
    val current: NetworkSpeedSample? get() = samples.lastOrNull()

    val peakDownloadBytesPerSecond: Long
        get() = samples.maxOfOrNull { it.downloadBytesPerSecond } ?: 0L

    val peakUploadBytesPerSecond: Long
        get() = samples.maxOfOrNull { it.uploadBytesPerSecond } ?: 0L

    val averageDownloadBytesPerSecond: Long
        get() = if (samples.isEmpty()) {
            0L
        } else {
            // toLong truncates the average, so samples of 100 and 101 give 100.
            samples.map { it.downloadBytesPerSecond }.average().toLong()
        }

    val averageUploadBytesPerSecond: Long
        get() = if (samples.isEmpty()) {
            0L
        } else {
            samples.map { it.uploadBytesPerSecond }.average().toLong()
        }
}
