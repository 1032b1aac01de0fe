/*
 * Forwards an export's success flag unchanged to its completion callback.
 */
package tw.quaverio.telecom

private fun exportReplayProjectCompletion(
    onComplete: (Boolean) -> Unit,
    success: Boolean,
) {
    onComplete(success)
}
