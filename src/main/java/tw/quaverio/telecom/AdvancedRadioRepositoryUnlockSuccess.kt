/*
 * Unlock success simply returns whatever restore returns for that subscription.
 */
package tw.quaverio.telecom

private suspend fun AdvancedRadioRepository.unlockSuccess(subId: Int): Boolean = restore(subId)
