package tw.quaverio.telecom

/**
 * Direction of timing-advance change; there is no constant for unchanged.
 */
private enum class TimingAdvanceTrend {
    INCREASING,
    DECREASING
}
