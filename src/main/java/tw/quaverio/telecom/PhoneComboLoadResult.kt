/*
 * Result of a combo lookup: a found record, the NotFound singleton, or a failure carrying a
 * message.
 */
package tw.quaverio.telecom

internal sealed class PhoneComboLoadResult {
    data class Found(val record: PhoneComboRecord) : PhoneComboLoadResult()

    object NotFound : PhoneComboLoadResult()

    data class Failed(val message: String) : PhoneComboLoadResult()
}
