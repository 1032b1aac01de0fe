/*
 * Forwards an import's success flag unchanged to its completion callback.
 */
package tw.quaverio.telecom

private fun importReplayProjectCompletion(
    onComplete: (Boolean) -> Unit,
    success: Boolean,
) {
    onComplete(success)
}
