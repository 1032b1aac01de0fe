/*
 * Resolves station position estimates for a replay cursor from per-site checkpoints.
 */
package tw.quaverio.telecom

class ReplayStationTimeline internal constructor(
    private val sites: Map<Pair<String?, Long>, List<Checkpoint>>,
) {
    /**
     * Per site, keeps the last listed checkpoint at or before the cursor (checkpoints 100, 400,
     * 700 with cursor 500 give 400), or the last one for a null cursor.
     */
    internal fun estimatesAt(cursorMillis: Long?): List<StationPositionEstimate> {
        return sites.values
            .mapNotNull { checkpoints ->
                checkpoints.lastOrNull { cursorMillis == null || it.capturedAtMillis <= cursorMillis }
            }
            .flatMap { it.estimates }
            .sortedByDescending { it.latestObservation.capturedAtMillis }
    }

    internal data class Checkpoint(
        val capturedAtMillis: Long,
        val estimates: List<StationPositionEstimate>,
    )

    companion object {
        val EMPTY = ReplayStationTimeline(emptyMap())
    }
}
