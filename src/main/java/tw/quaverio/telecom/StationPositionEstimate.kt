/*
 * Holds one station estimate with its key, observations, optional coordinates and uncertainty, and
 * sector details; sectorCount defaults to 3 even while sectors is empty.
 */
package tw.quaverio.telecom

/**
 * 推定結果。latitude/longitude 可為 null 代表位置目前未知。
 */
internal data class StationPositionEstimate(
    val key: StationEstimateKey,
    val observations: List<StationEstimationObservation>,
    val latitude: Double?,
    val longitude: Double?,
    val uncertaintyMeters: Float?,
    val highlightedPci: Int,
    val highlightedSectorCenterDegrees: Float?,
    /** 扇區列表（可能與 [sectorCount] 不同個） */
    val sectors: List<StationSector> = emptyList(),
    /** 扇區「數量」，與 [sectors] 分開保存 */
    val sectorCount: Int? = 3,
    val confidenceWeight: Float = 0f,
    val sectorOverlapDegrees: Float = 0f,
) {
    val hasPosition: Boolean get() = latitude != null && longitude != null
    /**
     * Returns observations.last(), which throws on an empty list and is the newest only if
     * observations are kept in ascending capture order.
     */
    val latestObservation: StationEstimationObservation
        get() = observations.last()
}
