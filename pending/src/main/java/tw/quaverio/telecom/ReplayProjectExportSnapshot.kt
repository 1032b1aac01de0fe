package tw.quaverio.telecom

/**
 * Carries only the history snapshot into a project export.
 */
data class ReplayProjectExportSnapshot(
    val history: ReplayHistorySnapshot,
)
