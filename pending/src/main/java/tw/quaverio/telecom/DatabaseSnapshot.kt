package tw.quaverio.telecom

data class DatabaseSnapshot(
    val snapshot: NetworkSnapshot,
    val subscriptionId: Int?,
)
