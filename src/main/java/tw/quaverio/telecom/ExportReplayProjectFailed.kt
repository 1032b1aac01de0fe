/*
 * Reports a failed export by calling the completion callback with false.
 */
package tw.quaverio.telecom

private fun exportReplayProjectFailed(
    onComplete: (Boolean) -> Unit,
) {
    onComplete(false)
}
