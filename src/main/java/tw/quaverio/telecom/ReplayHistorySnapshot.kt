package tw.quaverio.telecom

/** 回放历史数据快照。 */
internal data class ReplayHistorySnapshot(
    val frames: List<ReplayFrame>,
    val mapSamples: List<LocationTrackSample>,
    val stationEstimationObservations: List<StationEstimationObservation>,
    val networkSpeedSamples: List<NetworkSpeedSample>,
)
