package tw.quaverio.telecom

private data class DatabaseServingPairConfirmation(
    val pair: DatabaseServingPair,
    val consecutiveSamples: Int,
)
