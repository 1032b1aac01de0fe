/*
 * Defaults to UNKNOWN availability with null flags, leaving each value unset until filled.
 */
package tw.quaverio.telecom

internal data class NrServiceStateInfo(
    val availabilityState: NrAvailabilityState = NrAvailabilityState.UNKNOWN,
    val enDcAvailable: Boolean? = null,
    val nrAvailable: Boolean? = null,
    val dcNrRestricted: Boolean? = null,
)
