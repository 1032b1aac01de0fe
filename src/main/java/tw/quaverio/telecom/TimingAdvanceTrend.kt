/*
 * Direction of change in timing advance; there is no steady value.
 */
package tw.quaverio.telecom

internal enum class TimingAdvanceTrend {
    INCREASING,
    DECREASING
}
