/*
 * Immutable state snapshot that callers replace with copy(), as the connect attempt does; defaults
 * mean disabled, disconnected, idle, with no locks.
 */
package tw.quaverio.telecom

data class AdvancedRadioState(
    val enabled: Boolean = false,
    val rawEnabled: Boolean = false,
    val connected: Boolean = false,
    val readOnly: Boolean = false,
    val status: String = "尚未啟用 Shizuku",
    val busy: Boolean = false,
    val operationMessage: String? = null,
    val operationSubscriptionId: Int? = null,
    val locks: Map<Int, LteLockState> = emptyMap(),
)
