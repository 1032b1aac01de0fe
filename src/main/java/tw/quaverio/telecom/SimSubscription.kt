/*
 * Identifies a SIM subscription by id and slot index, with an optional home PLMN that defaults to
 * null.
 */
package tw.quaverio.telecom

data class SimSubscription(
    val subscriptionId: Int,
    val slotIndex: Int,
    val homePlmn: String? = null,
)
