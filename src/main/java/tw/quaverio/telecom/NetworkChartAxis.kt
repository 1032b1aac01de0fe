/*
 * Holds a chart's bit-rate ceiling with its top, middle and unit labels.
 */
package tw.quaverio.telecom

internal data class NetworkChartAxis(
    val maximumBitsPerSecond: Long,
    val topLabel: String,
    val middleLabel: String,
    val unitLabel: String
)
