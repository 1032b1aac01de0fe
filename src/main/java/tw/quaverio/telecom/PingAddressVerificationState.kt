/*
 * Immutable state of a ping address check: running flag, message, and an outcome that stays null
 * until set.
 */
package tw.quaverio.telecom

data class PingAddressVerificationState(
    val isTesting: Boolean = false,
    val resultMessage: String? = null,
    val wasSuccessful: Boolean? = null,
)
