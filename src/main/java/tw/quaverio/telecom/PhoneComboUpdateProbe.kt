/*
 * Pairs an updated string with a completeSource string that may be null.
 */
package tw.quaverio.telecom

internal data class PhoneComboUpdateProbe(
    val updated: String,
    val completeSource: String?,
)
