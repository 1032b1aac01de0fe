/*
 * Wraps one replay history snapshot for project export.
 */
package tw.quaverio.telecom

internal data class ReplayProjectExportSnapshot(
    val history: ReplayHistorySnapshot,
)
