/*
 * Chooses between masking three digits of an identifier and hiding it entirely.
 */
package tw.quaverio.telecom

enum class StationIdentityPrivacyMode {
    MASK_THREE,
    FULLY_HIDE
}
