/*
 * Holds the app's user settings as one immutable value, with each constructor default giving the
 * initial setting. A setting is changed by building a new instance, usually through the generated
 * copy(), which keeps all other fields. Because it is a data class, equality compares every field,
 * so two instances that differ in any one setting are unequal. stationActionOrder is compared
 * element by element in order, while hiddenStationActions is compared as a set, ignoring order.
 * The constructor does no range or consistency checks, so values such as
 * dataRefreshIntervalSeconds or the RSRP thresholds are stored exactly as given.
 */
package tw.quaverio.telecom

/**
 * The default action order is every TowerActionId entry in declaration order, and no action is
 * hidden by default. The default nearby RSRP limits, in dBm, get lower as frequency rises: -65 for
 * low, -72 for mid and -77 for high. specifiedStationEnb defaults to null, so no eNB is set. Each
 * continuous speed test defaults to off, unlimited rate and 30 minutes.
 */
internal data class AppSettings(
    val keepScreenOn: Boolean = false,
    val displayChineseEvents: Boolean = false,
    val showPrimaryBandInfoAtEventsTop: Boolean = false,
    val eventNewestPosition: EventNewestPosition = EventNewestPosition.BOTTOM,
    val eventRetention: EventRetention = EventRetention.PERMANENT,
    val hideInferredMarkers: Boolean = false,
    val inferMissingCaBands: Boolean = true,
    val caBandOrderPreference: CaBandOrderPreference = CaBandOrderPreference.SECONDARY_CELL_RETURN,
    val cellDisplayMode: CellDisplayMode = CellDisplayMode.SECTOR_ONLY,
    val lteBandPresentation: LteBandPresentation = LteBandPresentation.BAND_AND_EARFCN,
    val nrGnbCellLength: NrGnbCellLength = NrGnbCellLength.BITS_22,
    val towerGlyphSignalBrightness: Boolean = true,
    val fullyHideTacAndEnb: Boolean = false,
    val stationActionRailGestureEnabled: Boolean = true,
    val customizeStationActionOrder: Boolean = false,
    val stationActionOrder: List<TowerActionId> = TowerActionId.entries,
    val hiddenStationActions: Set<TowerActionId> = emptySet(),
    val monitoringNotificationIcon: MonitoringNotificationIcon = MonitoringNotificationIcon.ZHEN,
    val dataRefreshIntervalSeconds: Int = 3,
    val databaseSortOrder: DatabaseSortOrder = DatabaseSortOrder.MOST_RECENT,
    val showStationEstimatedLocations: Boolean = false,
    val recordStationsInBackground: Boolean = true,
    val notifyNearbyStation: Boolean = false,
    val nearbyStationAlertThreshold: NearbyStationAlertThreshold = NearbyStationAlertThreshold.NEARBY,
    val customNearbyTimingAdvanceEnabled: Boolean = true,
    val customNearbyTimingAdvance: Int = 2,
    val customNearbyLowFrequencyEnabled: Boolean = true,
    val customNearbyLowFrequencyRsrp: Int = -65,
    val customNearbyMidFrequencyEnabled: Boolean = true,
    val customNearbyMidFrequencyRsrp: Int = -72,
    val customNearbyHighFrequencyEnabled: Boolean = true,
    val customNearbyHighFrequencyRsrp: Int = -77,
    val notifySpecialStation: Boolean = false,
    val notifySpecifiedStation: Boolean = false,
    val specifiedStationEnb: Long? = null,
    val notifyUnexpectedSignal: Boolean = false,
    val notifyDistantStation: Boolean = false,
    val notifyNrSaConnection: Boolean = false,
    val readStationAlertContentAloud: Boolean = false,
    val distantStationTaThreshold: Int = 52,
    val soundOnTacChange: Boolean = false,
    val soundOnPrimaryBandChange: Boolean = false,
    val soundOnWeakSignal: Boolean = false,
    val weakSignalRsrpThreshold: Int = -118,
    val soundOnDisconnect: Boolean = false,
    val soundOnConnect: Boolean = false,
    val mapLocationTrackingEnabled: Boolean = false,
    val mapLocationTrackingMode: MapLocationTrackingMode = MapLocationTrackingMode.ALWAYS,
    val mapStationPositionEstimationEnabled: Boolean = true,
    val mapOnlyCurrentDataSimCarrierStations: Boolean = false,
    val mapTransparencyPercent: Int = 30,
    val rrcDurationMinutes: Int = 30,
    val useCustomRrcPingAddress: Boolean = false,
    val customRrcPingAddress: String = "8.8.8.8",
    val continuousDownloadSpeedTestEnabled: Boolean = false,
    val continuousDownloadSpeedTestRateLimit: SpeedTestRateLimit = SpeedTestRateLimit.UNLIMITED,
    val continuousDownloadSpeedTestDurationMinutes: Int = 30,
    val continuousUploadSpeedTestEnabled: Boolean = false,
    val continuousUploadSpeedTestRateLimit: SpeedTestRateLimit = SpeedTestRateLimit.UNLIMITED,
    val continuousUploadSpeedTestDurationMinutes: Int = 30
)
