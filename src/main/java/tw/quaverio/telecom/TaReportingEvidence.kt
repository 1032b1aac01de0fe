package tw.quaverio.telecom

/**
 * Device-specific timing-advance reporting signal: whether this handset has ever reported a
 * nonzero value, and how many zero or unavailable values it has reported in a row.
 */
internal data class TaReportingEvidence(
    val hasObservedNonZeroValue: Boolean = false,
    val consecutiveZeroOrUnavailableValues: Int = 0
)
