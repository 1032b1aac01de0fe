package tw.quaverio.telecom

/**
 * User-selectable GPS trajectory capture policy.
 *
 * ALWAYS keeps capturing trajectories; FOREGROUND_ONLY captures them only while the app
 * is running in the foreground.
 */
enum class MapLocationTrackingMode(
    val preferenceValue: String,
    val label: String
) {
    /**
     * preferenceValue is the persisted string; label is the text shown to the user.
     */
    ALWAYS("always", "始終紀錄軌跡"),
    FOREGROUND_ONLY("foreground_only", "僅在App於前景運行時")
}
