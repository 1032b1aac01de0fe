package tw.quaverio.telecom

// ── Persisted schema ──────────────────────────────────────────────────────────

internal data class PersistedDatabase(
    val stations: List<StoredStation> = emptyList(),
    val manualNrSelections: List<StoredManualNrSelection> = emptyList(),
)
