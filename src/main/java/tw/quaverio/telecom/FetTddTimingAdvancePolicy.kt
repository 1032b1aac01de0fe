/*
 * Merges one timing advance and RSRP reading into the evidence. Flags can only turn on, never back
 * off.
 */
package tw.quaverio.telecom

object FetTddTimingAdvancePolicy {
    const val OFFSET = 20

    fun observe(
        evidence: FetTddTimingAdvanceEvidence,
        timingAdvance: Int?,
        rsrp: Int?
    ): FetTddTimingAdvanceEvidence {
        // A null TA or one outside 0..1281 returns the evidence unchanged and ignores RSRP. For
        // example, TA 15 with RSRP -80 sets all three flags.
        val validTimingAdvance = timingAdvance?.takeIf {
            it in 0..1281
        }
        if (validTimingAdvance == null) return evidence

        return evidence.copy(
            hasObservedValidTa = true,
            hasObservedTaBelowTwenty =
                evidence.hasObservedTaBelowTwenty || validTimingAdvance < 20,
            hasObservedStrongRsrp =
                evidence.hasObservedStrongRsrp ||
                    rsrp?.let { it > -85 } == true
        )
    }
}
