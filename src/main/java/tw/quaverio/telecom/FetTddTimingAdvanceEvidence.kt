package tw.quaverio.telecom

data class FetTddTimingAdvanceEvidence(
    val hasObservedValidTa: Boolean = false,
    val hasObservedTaBelowTwenty: Boolean = false,
    val hasObservedStrongRsrp: Boolean = false
) {
    /**
     * Qualcomm applies the offset by default, while other chipsets need positive evidence first;
     * any TA below 20 turns it off for every chipset.
     */
    fun shouldApplyOffset(chipset: Chipset): Boolean {
        return when (chipset) {
            Chipset.QUALCOMM -> {
                // Apply unless a TA below 20 has been seen.
                !hasObservedTaBelowTwenty
            }
            Chipset.EXYNOS,
            Chipset.MEDIATEK,
            Chipset.UNKNOWN -> {
                // Only apply once this device has reported a valid TA and a
                // strong signal, and no TA below 20.
                hasObservedValidTa &&
                    hasObservedStrongRsrp &&
                    !hasObservedTaBelowTwenty
            }
        }
    }
}
