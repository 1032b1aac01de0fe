/*
 * Pairs a loaded PhoneComboLoadResult with a nullable updated string.
 */
package tw.quaverio.telecom

internal data class CachedPhoneComboResult(
    val updated: String?,
    val result: PhoneComboLoadResult,
)
