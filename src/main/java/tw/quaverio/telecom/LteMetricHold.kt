/*
 * Keeps the last in-range RSRP and RSRQ readings with a count of consecutive missing samples for
 * each. The retain functions return the current valid reading or fall back to the held one.
 * Callers should call retain with a sample before advancing the state with next, because retain
 * reads the counter as it stood before that sample.
 */
package tw.quaverio.telecom

internal data class LteMetricHold(
    val lastValidRsrp: Int? = null,
    val consecutiveMissingRsrp: Int = 0,
    val lastValidRsrq: Int? = null,
    val consecutiveMissingRsrq: Int = 0,
) {
    /**
     * A reading outside -140..-44, or null, counts as missing.
     */
    private fun validRsrp(value: Int?): Int? = value?.takeIf { it in -140..-44 }

    private fun validRsrq(value: Int?): Int? = value?.takeIf { it in -40..0 }

    /**
     * Worked example: the held value is -100 and the counter is 0. The first missing sample still
     * yields -100, and next sets the counter to 1. The second missing sample yields -100, and the
     * counter becomes 2. The third yields null.
     */
    fun retainRsrp(value: Int?): Int? =
        validRsrp(value) ?: lastValidRsrp?.takeIf {
            consecutiveMissingRsrp < MISSING_HOLD_LIMIT
        }

    fun retainRsrq(value: Int?): Int? =
        validRsrq(value) ?: lastValidRsrq?.takeIf {
            consecutiveMissingRsrq < MISSING_HOLD_LIMIT
        }

    /**
     * A valid reading replaces the held value and resets its counter. Otherwise the held value
     * stays and the counter grows.
     */
    fun next(rsrp: Int?, rsrq: Int?): LteMetricHold =
        copy(
            lastValidRsrp = validRsrp(rsrp) ?: lastValidRsrp,
            consecutiveMissingRsrp = if (validRsrp(rsrp) != null) {
                0
            } else {
                consecutiveMissingRsrp + 1
            },
            lastValidRsrq = validRsrq(rsrq) ?: lastValidRsrq,
            consecutiveMissingRsrq = if (validRsrq(rsrq) != null) {
                0
            } else {
                consecutiveMissingRsrq + 1
            },
        )

    private companion object {
        const val MISSING_HOLD_LIMIT = 2
    }
}
