/*
 * Three identity visibility states, each tied to a privacy mode, with none for VISIBLE.
 */
package tw.quaverio.telecom

internal enum class TowerStationIdentityVisibility(val privacyMode: StationIdentityPrivacyMode?) {
    VISIBLE(null),
    MASK_THREE(StationIdentityPrivacyMode.MASK_THREE),
    FULLY_HIDDEN(StationIdentityPrivacyMode.FULLY_HIDE);

    /**
     * Cycles VISIBLE to MASK_THREE to FULLY_HIDDEN and back to VISIBLE.
     */
    fun next(): TowerStationIdentityVisibility {
        return when (this) {
            VISIBLE -> MASK_THREE
            MASK_THREE -> FULLY_HIDDEN
            FULLY_HIDDEN -> VISIBLE
        }
    }
}
