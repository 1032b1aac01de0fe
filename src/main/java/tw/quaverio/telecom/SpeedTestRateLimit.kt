/*
 * Lists the speed test rate limits, each with a stored preference string, a label and a megabit
 * rate.
 */
package tw.quaverio.telecom

enum class SpeedTestRateLimit(
    val preferenceValue: String,
    val label: String,
    val megabitsPerSecond: Int?,
) {
    MBPS_1("mbps_1", "1Mbps", 1),
    MBPS_5("mbps_5", "5Mbps", 5),
    MBPS_15("mbps_15", "15Mbps", 15),
    /**
     * UNLIMITED has a null rate, so readers of megabitsPerSecond must handle null.
     */
    UNLIMITED("unlimited", "無限制", null),
}
