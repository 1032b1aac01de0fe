/*
 * Keeps the app's user settings in a private SharedPreferences file and exposes them as a
 * StateFlow of AppSettings. On construction read() builds the first snapshot from stored values,
 * putting in defaults and clamping or snapping numbers into allowed ranges, and a change listener
 * rereads the whole file whenever any key in it changes. update() applies a caller's transform to
 * the current snapshot, normalizes its numeric fields, publishes the result to the flow at once,
 * and then writes every field back with an asynchronous apply(). Enums are stored as their
 * preferenceValue strings and the station action collections as comma-joined strings, which the
 * private converters parse back.
 */
package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The context is a plain constructor parameter, not a property, so it is used only to open the
 * preferences during construction and is not kept by the instance.
 */
internal class AppSettingsRepository(context: Context) {
    /**
     * Every key in the companion object lives in this one private file, so this name decides which
     * stored settings are seen.
     */
    private val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * Must stay below preferences: property initializers run top to bottom, so read() placed
     * earlier would touch an uninitialized preferences field. The flow therefore holds a complete
     * snapshot before any collector subscribes.
     */
    private val _settings = MutableStateFlow(read())
    /**
     * Read-only view of the snapshot; all writes go through update() or the listener.
     */
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be garbage collected and stop firing. It ignores which key changed and
     * rebuilds the whole snapshot, so any edit to this file republishes, and the StateFlow drops a
     * new value that equals the current one.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            _settings.value = read()
        }

    init {
        // The init block runs in declaration order with the property initializers, so it must come
        // after preferenceChangeListener is assigned or it would register before the field is set.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    /**
     * The transform receives the latest published snapshot, not a fresh read from disk. The
     * numeric normalization below applies the same ranges read() enforces, so for these clamped
     * fields the published value matches what a later reread returns.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_settings.value)
        val normalizedRefreshInterval = next.dataRefreshIntervalSeconds.normalizedRefreshInterval()
        val normalizedDistantThreshold = next.distantStationTaThreshold.normalizedDistantStationTaThreshold()
        // An eNB outside 1..999999 becomes null instead of being clamped, so 0 or 1000000 clears
        // the setting rather than snapping to a bound.
        val normalizedSpecifiedEnb = next.specifiedStationEnb?.takeIf { it in VALID_SPECIFIED_ENB_RANGE }
        // Clamped, not rejected: -140 becomes -130 and -100 becomes -110.
        val normalizedWeakSignalThreshold = next.weakSignalRsrpThreshold.coerceIn(-130, -110)
        val normalizedMapTransparency = next.mapTransparencyPercent.normalizedMapTransparencyPercent()
        // RRC duration allows 5..120 minutes; the two speed-test durations below allow only 5..60,
        // so 90 stays 90 here but becomes 60 there.
        val normalizedRrcDuration = next.rrcDurationMinutes.coerceIn(5, 120)
        val normalizedContinuousDownloadDuration =
            next.continuousDownloadSpeedTestDurationMinutes.coerceIn(5, 60)
        val normalizedContinuousUploadDuration =
            next.continuousUploadSpeedTestDurationMinutes.coerceIn(5, 60)
        // copy() keeps every other field exactly as the transform returned it; the three custom
        // nearby RSRP limits are clamped inline with the same bounds read() uses, and the timing
        // advance to 0..4.
        val value = next.copy(
            dataRefreshIntervalSeconds = normalizedRefreshInterval,
            customNearbyTimingAdvance = next.customNearbyTimingAdvance.coerceIn(0, 4),
            customNearbyLowFrequencyRsrp = next.customNearbyLowFrequencyRsrp.coerceIn(-75, -50),
            customNearbyMidFrequencyRsrp = next.customNearbyMidFrequencyRsrp.coerceIn(-80, -55),
            customNearbyHighFrequencyRsrp = next.customNearbyHighFrequencyRsrp.coerceIn(-85, -60),
            specifiedStationEnb = normalizedSpecifiedEnb,
            distantStationTaThreshold = normalizedDistantThreshold,
            weakSignalRsrpThreshold = normalizedWeakSignalThreshold,
            mapTransparencyPercent = normalizedMapTransparency,
            rrcDurationMinutes = normalizedRrcDuration,
            continuousDownloadSpeedTestDurationMinutes = normalizedContinuousDownloadDuration,
            continuousUploadSpeedTestDurationMinutes = normalizedContinuousUploadDuration,
        )
        _settings.value = value
        // Every field is written on each update, not only the ones the transform touched; apply()
        // still notifies the listener only for keys whose stored value actually differs. The cell
        // length is stored as its bit count and each action collection as its entries'
        // preferenceValues joined with commas. A null specified eNB passed to putString removes
        // that key, which read() then reports as null.
        preferences.edit()
            .putBoolean(KEEP_SCREEN_ON, value.keepScreenOn)
            .putBoolean(DISPLAY_CHINESE_EVENTS, value.displayChineseEvents)
            .putBoolean(SHOW_PRIMARY_BAND_INFO_AT_EVENTS_TOP, value.showPrimaryBandInfoAtEventsTop)
            .putString(EVENT_NEWEST_POSITION, value.eventNewestPosition.preferenceValue)
            .putString(EVENT_RETENTION, value.eventRetention.preferenceValue)
            .putBoolean(HIDE_INFERRED_MARKERS, value.hideInferredMarkers)
            .putBoolean(INFER_MISSING_CA_BANDS, value.inferMissingCaBands)
            .putString(CA_BAND_ORDER_PREFERENCE, value.caBandOrderPreference.preferenceValue)
            .putString(CELL_DISPLAY_MODE, value.cellDisplayMode.preferenceValue)
            .putString(LTE_BAND_PRESENTATION, value.lteBandPresentation.preferenceValue)
            .putInt(NR_GNB_CELL_LENGTH, value.nrGnbCellLength.bits)
            .putBoolean(TOWER_GLYPH_SIGNAL_BRIGHTNESS, value.towerGlyphSignalBrightness)
            .putBoolean(FULLY_HIDE_TAC_AND_ENB, value.fullyHideTacAndEnb)
            .putBoolean(STATION_ACTION_RAIL_GESTURE_ENABLED, value.stationActionRailGestureEnabled)
            .putBoolean(CUSTOMIZE_STATION_ACTION_ORDER, value.customizeStationActionOrder)
            .putString(STATION_ACTION_ORDER, value.stationActionOrder.joinToString(",") { it.preferenceValue })
            .putString(HIDDEN_STATION_ACTIONS, value.hiddenStationActions.joinToString(",") { it.preferenceValue })
            .putString(MONITORING_NOTIFICATION_ICON, value.monitoringNotificationIcon.preferenceValue)
            .putInt(DATA_REFRESH_INTERVAL_SECONDS, value.dataRefreshIntervalSeconds)
            .putString(DATABASE_SORT_ORDER, value.databaseSortOrder.preferenceValue)
            .putBoolean(SHOW_STATION_ESTIMATED_LOCATIONS, value.showStationEstimatedLocations)
            .putBoolean(RECORD_STATIONS_IN_BACKGROUND, value.recordStationsInBackground)
            .putBoolean(NOTIFY_NEARBY_STATION, value.notifyNearbyStation)
            .putString(NEARBY_STATION_ALERT_THRESHOLD, value.nearbyStationAlertThreshold.preferenceValue)
            .putBoolean(CUSTOM_NEARBY_TIMING_ADVANCE_ENABLED, value.customNearbyTimingAdvanceEnabled)
            .putInt(CUSTOM_NEARBY_TIMING_ADVANCE, value.customNearbyTimingAdvance)
            .putBoolean(CUSTOM_NEARBY_LOW_FREQUENCY_ENABLED, value.customNearbyLowFrequencyEnabled)
            .putInt(CUSTOM_NEARBY_LOW_FREQUENCY_RSRP, value.customNearbyLowFrequencyRsrp)
            .putBoolean(CUSTOM_NEARBY_MID_FREQUENCY_ENABLED, value.customNearbyMidFrequencyEnabled)
            .putInt(CUSTOM_NEARBY_MID_FREQUENCY_RSRP, value.customNearbyMidFrequencyRsrp)
            .putBoolean(CUSTOM_NEARBY_HIGH_FREQUENCY_ENABLED, value.customNearbyHighFrequencyEnabled)
            .putInt(CUSTOM_NEARBY_HIGH_FREQUENCY_RSRP, value.customNearbyHighFrequencyRsrp)
            .putBoolean(NOTIFY_SPECIAL_STATION, value.notifySpecialStation)
            .putBoolean(NOTIFY_SPECIFIED_STATION, value.notifySpecifiedStation)
            .putString(SPECIFIED_STATION_ENB, value.specifiedStationEnb?.toString())
            .putBoolean(NOTIFY_UNEXPECTED_PRIMARY_SIGNAL, value.notifyUnexpectedSignal)
            .putBoolean(NOTIFY_DISTANT_STATION, value.notifyDistantStation)
            .putBoolean(NOTIFY_NR_SA_CONNECTION, value.notifyNrSaConnection)
            .putBoolean(READ_STATION_ALERT_CONTENT_ALOUD, value.readStationAlertContentAloud)
            .putInt(DISTANT_STATION_TA_THRESHOLD, value.distantStationTaThreshold)
            .putBoolean(SOUND_ON_TAC_CHANGE, value.soundOnTacChange)
            .putBoolean(SOUND_ON_PRIMARY_BAND_CHANGE, value.soundOnPrimaryBandChange)
            .putBoolean(SOUND_ON_WEAK_SIGNAL, value.soundOnWeakSignal)
            .putInt(WEAK_SIGNAL_RSRP_THRESHOLD, value.weakSignalRsrpThreshold)
            .putBoolean(SOUND_ON_DISCONNECT, value.soundOnDisconnect)
            .putBoolean(SOUND_ON_CONNECT, value.soundOnConnect)
            .putBoolean(MAP_LOCATION_TRACKING_ENABLED, value.mapLocationTrackingEnabled)
            .putString(MAP_LOCATION_TRACKING_MODE, value.mapLocationTrackingMode.preferenceValue)
            .putBoolean(MAP_STATION_POSITION_ESTIMATION_ENABLED, value.mapStationPositionEstimationEnabled)
            .putBoolean(MAP_ONLY_CURRENT_DATA_SIM_CARRIER_STATIONS, value.mapOnlyCurrentDataSimCarrierStations)
            .putInt(MAP_TRANSPARENCY_PERCENT, value.mapTransparencyPercent)
            .putInt(RRC_DURATION_MINUTES, value.rrcDurationMinutes)
            .putBoolean(USE_CUSTOM_RRC_PING_ADDRESS, value.useCustomRrcPingAddress)
            .putString(CUSTOM_RRC_PING_ADDRESS, value.customRrcPingAddress)
            .putBoolean(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_ENABLED,
                value.continuousDownloadSpeedTestEnabled,
            )
            .putString(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_RATE_LIMIT,
                value.continuousDownloadSpeedTestRateLimit.preferenceValue,
            )
            .putInt(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_DURATION_MINUTES,
                value.continuousDownloadSpeedTestDurationMinutes,
            )
            .putBoolean(CONTINUOUS_UPLOAD_SPEED_TEST_ENABLED, value.continuousUploadSpeedTestEnabled)
            .putString(
                CONTINUOUS_UPLOAD_SPEED_TEST_RATE_LIMIT,
                value.continuousUploadSpeedTestRateLimit.preferenceValue,
            )
            .putInt(
                CONTINUOUS_UPLOAD_SPEED_TEST_DURATION_MINUTES,
                value.continuousUploadSpeedTestDurationMinutes,
            )
            .apply()
    }

    /**
     * Builds a snapshot entirely from stored values, sending each through the same checks as
     * update(), so an absent or out-of-range entry yields the default or nearest allowed value
     * instead of an error. Enum-backed strings are read with a null default, so an absent key
     * reaches each converter's fallback.
     */
    private fun read(): AppSettings {
        // Boolean defaults differ: inferring CA bands, tower glyph brightness, the action rail
        // gesture, background recording, the four custom nearby toggles and station position
        // estimation default to true, all others to false. The specified eNB must parse as a Long
        // inside VALID_SPECIFIED_ENB_RANGE or it becomes null, and the ping address must pass
        // isLiteralIpAddress or it becomes 8.8.8.8.
        return AppSettings(
            keepScreenOn = preferences.getBoolean(KEEP_SCREEN_ON, false),
            displayChineseEvents = preferences.getBoolean(DISPLAY_CHINESE_EVENTS, false),
            showPrimaryBandInfoAtEventsTop = preferences.getBoolean(SHOW_PRIMARY_BAND_INFO_AT_EVENTS_TOP, false),
            eventNewestPosition = preferences.getString(EVENT_NEWEST_POSITION, null).toEventNewestPosition(),
            eventRetention = preferences.getString(EVENT_RETENTION, null).toEventRetention(),
            hideInferredMarkers = preferences.getBoolean(HIDE_INFERRED_MARKERS, false),
            inferMissingCaBands = preferences.getBoolean(INFER_MISSING_CA_BANDS, true),
            caBandOrderPreference = preferences.getString(CA_BAND_ORDER_PREFERENCE, null).toCaBandOrderPreference(),
            cellDisplayMode = preferences.getString(CELL_DISPLAY_MODE, null).toCellDisplayMode(),
            lteBandPresentation = preferences.getString(LTE_BAND_PRESENTATION, null).toLteBandPresentation(),
            nrGnbCellLength = NrGnbCellLength.entries.firstOrNull {
                // getInt is evaluated inside the predicate, once for each entry tried; a stored
                // bit count matching no entry falls back to BITS_22 instead of failing.
                it.bits == preferences.getInt(NR_GNB_CELL_LENGTH, 22)
            } ?: NrGnbCellLength.BITS_22,
            towerGlyphSignalBrightness = preferences.getBoolean(TOWER_GLYPH_SIGNAL_BRIGHTNESS, true),
            fullyHideTacAndEnb = preferences.getBoolean(FULLY_HIDE_TAC_AND_ENB, false),
            stationActionRailGestureEnabled = preferences.getBoolean(STATION_ACTION_RAIL_GESTURE_ENABLED, true),
            customizeStationActionOrder = preferences.getBoolean(CUSTOMIZE_STATION_ACTION_ORDER, false),
            stationActionOrder = preferences.getString(STATION_ACTION_ORDER, null).toTowerActionOrder(),
            hiddenStationActions = preferences.getString(HIDDEN_STATION_ACTIONS, null).toHiddenTowerActions(),
            monitoringNotificationIcon = preferences.getString(MONITORING_NOTIFICATION_ICON, null).toMonitoringNotificationIcon(),
            dataRefreshIntervalSeconds = preferences.getInt(DATA_REFRESH_INTERVAL_SECONDS, 3).normalizedRefreshInterval(),
            databaseSortOrder = preferences.getString(DATABASE_SORT_ORDER, null).toDatabaseSortOrder(),
            showStationEstimatedLocations = preferences.getBoolean(SHOW_STATION_ESTIMATED_LOCATIONS, false),
            recordStationsInBackground = preferences.getBoolean(RECORD_STATIONS_IN_BACKGROUND, true),
            notifyNearbyStation = preferences.getBoolean(NOTIFY_NEARBY_STATION, false),
            nearbyStationAlertThreshold = preferences.getString(NEARBY_STATION_ALERT_THRESHOLD, null).toNearbyStationAlertThreshold(),
            customNearbyTimingAdvanceEnabled = preferences.getBoolean(CUSTOM_NEARBY_TIMING_ADVANCE_ENABLED, true),
            customNearbyTimingAdvance = preferences.getInt(CUSTOM_NEARBY_TIMING_ADVANCE, 2).coerceIn(0, 4),
            customNearbyLowFrequencyEnabled = preferences.getBoolean(CUSTOM_NEARBY_LOW_FREQUENCY_ENABLED, true),
            customNearbyLowFrequencyRsrp = preferences.getInt(CUSTOM_NEARBY_LOW_FREQUENCY_RSRP, -65).coerceIn(-75, -50),
            customNearbyMidFrequencyEnabled = preferences.getBoolean(CUSTOM_NEARBY_MID_FREQUENCY_ENABLED, true),
            customNearbyMidFrequencyRsrp = preferences.getInt(CUSTOM_NEARBY_MID_FREQUENCY_RSRP, -72).coerceIn(-80, -55),
            customNearbyHighFrequencyEnabled = preferences.getBoolean(CUSTOM_NEARBY_HIGH_FREQUENCY_ENABLED, true),
            customNearbyHighFrequencyRsrp = preferences.getInt(CUSTOM_NEARBY_HIGH_FREQUENCY_RSRP, -77).coerceIn(-85, -60),
            notifySpecialStation = preferences.getBoolean(NOTIFY_SPECIAL_STATION, false),
            notifySpecifiedStation = preferences.getBoolean(NOTIFY_SPECIFIED_STATION, false),
            specifiedStationEnb = preferences.getString(SPECIFIED_STATION_ENB, null)
                ?.toLongOrNull()
                ?.takeIf { it in VALID_SPECIFIED_ENB_RANGE },
            notifyUnexpectedSignal = preferences.getBoolean(NOTIFY_UNEXPECTED_PRIMARY_SIGNAL, false),
            notifyDistantStation = preferences.getBoolean(NOTIFY_DISTANT_STATION, false),
            notifyNrSaConnection = preferences.getBoolean(NOTIFY_NR_SA_CONNECTION, false),
            readStationAlertContentAloud = preferences.getBoolean(READ_STATION_ALERT_CONTENT_ALOUD, false),
            distantStationTaThreshold = preferences.getInt(DISTANT_STATION_TA_THRESHOLD, 52).normalizedDistantStationTaThreshold(),
            soundOnTacChange = preferences.getBoolean(SOUND_ON_TAC_CHANGE, false),
            soundOnPrimaryBandChange = preferences.getBoolean(SOUND_ON_PRIMARY_BAND_CHANGE, false),
            soundOnWeakSignal = preferences.getBoolean(SOUND_ON_WEAK_SIGNAL, false),
            weakSignalRsrpThreshold = preferences.getInt(WEAK_SIGNAL_RSRP_THRESHOLD, -118).coerceIn(-130, -110),
            soundOnDisconnect = preferences.getBoolean(SOUND_ON_DISCONNECT, false),
            soundOnConnect = preferences.getBoolean(SOUND_ON_CONNECT, false),
            mapLocationTrackingEnabled = preferences.getBoolean(MAP_LOCATION_TRACKING_ENABLED, false),
            mapLocationTrackingMode = preferences.getString(MAP_LOCATION_TRACKING_MODE, null).toMapLocationTrackingMode(),
            mapStationPositionEstimationEnabled = preferences.getBoolean(MAP_STATION_POSITION_ESTIMATION_ENABLED, true),
            mapOnlyCurrentDataSimCarrierStations = preferences.getBoolean(MAP_ONLY_CURRENT_DATA_SIM_CARRIER_STATIONS, false),
            mapTransparencyPercent = preferences.getInt(MAP_TRANSPARENCY_PERCENT, 30).normalizedMapTransparencyPercent(),
            rrcDurationMinutes = preferences.getInt(RRC_DURATION_MINUTES, 30).coerceIn(5, 120),
            useCustomRrcPingAddress = preferences.getBoolean(USE_CUSTOM_RRC_PING_ADDRESS, false),
            customRrcPingAddress = preferences.getString(CUSTOM_RRC_PING_ADDRESS, "8.8.8.8")
                ?.takeIf { it.isLiteralIpAddress() }
                ?: "8.8.8.8",
            continuousDownloadSpeedTestEnabled = preferences.getBoolean(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_ENABLED,
                false,
            ),
            continuousDownloadSpeedTestRateLimit = preferences.getString(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_RATE_LIMIT,
                null,
            ).toSpeedTestRateLimit(),
            continuousDownloadSpeedTestDurationMinutes = preferences.getInt(
                CONTINUOUS_DOWNLOAD_SPEED_TEST_DURATION_MINUTES,
                30,
            ).coerceIn(5, 60),
            continuousUploadSpeedTestEnabled = preferences.getBoolean(
                CONTINUOUS_UPLOAD_SPEED_TEST_ENABLED,
                false,
            ),
            continuousUploadSpeedTestRateLimit = preferences.getString(
                CONTINUOUS_UPLOAD_SPEED_TEST_RATE_LIMIT,
                null,
            ).toSpeedTestRateLimit(),
            continuousUploadSpeedTestDurationMinutes = preferences.getInt(
                CONTINUOUS_UPLOAD_SPEED_TEST_DURATION_MINUTES,
                30,
            ).coerceIn(5, 60),
        )
    }

    /**
     * Not clamped: a value outside the allowed set, such as 1 or 10, falls back to 3 rather than
     * to the nearest option.
     */
    private fun Int.normalizedRefreshInterval(): Int =
        if (this in REFRESH_INTERVAL_OPTIONS) this else 3

    // Snaps the threshold to the nearest step of 4 starting at 20.
    private fun Int.normalizedDistantStationTaThreshold(): Int =
        coerceIn(20, 64).let { value ->
            val offset = value - 18
            // The first coerce keeps offset at 2 or more, so the integer division never floors a
            // negative number. The -18 shift makes values round to the nearest step with ties
            // going up: 21 gives 20, 22 gives 24, 25 gives 24, 62 gives 64. Results are 20, 24 and
            // so on up to 64.
            20 + (offset / 4) * 4
        }.coerceIn(20, 64)

    // Loose check: non-blank and made only of digits, dots and colons.
    private fun String.isLiteralIpAddress(): Boolean {
        // Needed because all() returns true for a string with no characters.
        if (isBlank()) return false
        return all { it.isDigit() || it == '.' || it == ':' }
    }

    /**
     * Clamps to 20..80, then rounds to the nearest multiple of 5: 22 gives 4.4 and then 20, 23
     * gives 4.6 and then 25. An Int divided by 5 never ends in .5, so round()'s half-to-even rule
     * never decides a result.
     */
    private fun Int.normalizedMapTransparencyPercent(): Int =
        ((coerceIn(20, 80) / 5f).let { kotlin.math.round(it) * 5f }).toInt()

    /**
     * Each string converter matches the stored text exactly against the entries' preferenceValue;
     * a null from an absent key or an unknown string returns the fallback, here SECTOR_ONLY.
     * Changing an entry's preferenceValue therefore resets users who stored the old text to the
     * fallback.
     */
    private fun String?.toCellDisplayMode(): CellDisplayMode =
        CellDisplayMode.entries.firstOrNull { it.preferenceValue == this } ?: CellDisplayMode.SECTOR_ONLY

    /**
     * Absent or unrecognized text falls back to MOST_RECENT.
     */
    private fun String?.toDatabaseSortOrder(): DatabaseSortOrder =
        DatabaseSortOrder.entries.firstOrNull { it.preferenceValue == this } ?: DatabaseSortOrder.MOST_RECENT

    /**
     * Absent or unrecognized text falls back to BAND_AND_EARFCN.
     */
    private fun String?.toLteBandPresentation(): LteBandPresentation =
        LteBandPresentation.entries.firstOrNull { it.preferenceValue == this } ?: LteBandPresentation.BAND_AND_EARFCN

    /**
     * Absent or unrecognized text falls back to ZHEN.
     */
    private fun String?.toMonitoringNotificationIcon(): MonitoringNotificationIcon =
        MonitoringNotificationIcon.entries.firstOrNull { it.preferenceValue == this } ?: MonitoringNotificationIcon.ZHEN

    /**
     * Parses the order update() wrote: unknown names are dropped, distinct() keeps the first of
     * any repeat, and every entry not mentioned is appended in declaration order, so the result
     * lists each TowerActionId exactly once. With entries A, B, C and stored "B,A,B,X", the result
     * is B, A, C. A null string becomes one empty token that matches nothing, giving plain
     * declaration order.
     */
    private fun String?.toTowerActionOrder(): List<TowerActionId> {
        val saved = this.orEmpty()
            .split(',')
            .mapNotNull { value -> TowerActionId.entries.firstOrNull { it.preferenceValue == value } }
            .distinct()
        // Appending missing entries means actions added to the enum later still appear, after the
        // saved ones.
        val missing = TowerActionId.entries.filterNot { it in saved }
        return (saved + missing).ifEmpty { TowerActionId.entries.toList() }
    }

    /**
     * Unlike the order, the hidden set is not completed: unknown names are dropped, repeats
     * collapse, and a null or empty string yields an empty set.
     */
    private fun String?.toHiddenTowerActions(): Set<TowerActionId> =
        orEmpty()
            .split(',')
            .mapNotNull { value -> TowerActionId.entries.firstOrNull { it.preferenceValue == value } }
            .toSet()

    /**
     * Absent or unrecognized text falls back to SECONDARY_CELL_RETURN.
     */
    private fun String?.toCaBandOrderPreference(): CaBandOrderPreference =
        CaBandOrderPreference.entries.firstOrNull { it.preferenceValue == this }
            ?: CaBandOrderPreference.SECONDARY_CELL_RETURN

    /**
     * Absent or unrecognized text falls back to NEARBY.
     */
    private fun String?.toNearbyStationAlertThreshold(): NearbyStationAlertThreshold =
        NearbyStationAlertThreshold.entries.firstOrNull { it.preferenceValue == this }
            ?: NearbyStationAlertThreshold.NEARBY


    /**
     * Absent or unrecognized text falls back to BOTTOM.
     */
    private fun String?.toEventNewestPosition(): EventNewestPosition =
        EventNewestPosition.entries.firstOrNull { it.preferenceValue == this } ?: EventNewestPosition.BOTTOM

    /**
     * Absent or unrecognized text falls back to PERMANENT.
     */
    private fun String?.toEventRetention(): EventRetention =
        EventRetention.entries.firstOrNull { it.preferenceValue == this } ?: EventRetention.PERMANENT

    /**
     * Absent or unrecognized text falls back to ALWAYS.
     */
    private fun String?.toMapLocationTrackingMode(): MapLocationTrackingMode =
        MapLocationTrackingMode.entries.firstOrNull { it.preferenceValue == this } ?: MapLocationTrackingMode.ALWAYS

    /**
     * Used for both the download and the upload rate limit, each falling back to UNLIMITED on its
     * own.
     */
    private fun String?.toSpeedTestRateLimit(): SpeedTestRateLimit =
        SpeedTestRateLimit.entries.firstOrNull { it.preferenceValue == this } ?: SpeedTestRateLimit.UNLIMITED

    /**
     * These strings are the stored identity of each setting, so changing one leaves the old value
     * unreachable and the setting reverts to its read() default. Several strings differ from their
     * constant names, such as the sound keys and the unexpected-signal key, and must stay as they
     * are.
     */
    private companion object {
        const val KEEP_SCREEN_ON = "keep_screen_on"
        const val DISPLAY_CHINESE_EVENTS = "display_chinese_events"
        const val SHOW_PRIMARY_BAND_INFO_AT_EVENTS_TOP = "show_primary_band_info_at_events_top"
        const val EVENT_NEWEST_POSITION = "event_newest_position"
        const val EVENT_RETENTION = "event_retention"
        const val HIDE_INFERRED_MARKERS = "hide_inferred_markers"
        const val INFER_MISSING_CA_BANDS = "infer_missing_ca_bands"
        const val CA_BAND_ORDER_PREFERENCE = "ca_band_order_preference"
        const val CELL_DISPLAY_MODE = "cell_display_mode"
        const val LTE_BAND_PRESENTATION = "lte_band_presentation"
        const val NR_GNB_CELL_LENGTH = "nr_gnb_cell_length"
        const val TOWER_GLYPH_SIGNAL_BRIGHTNESS = "tower_glyph_signal_brightness"
        const val FULLY_HIDE_TAC_AND_ENB = "fully_hide_tac_and_enb"
        const val STATION_ACTION_RAIL_GESTURE_ENABLED = "station_action_rail_gesture_enabled"
        const val CUSTOMIZE_STATION_ACTION_ORDER = "customize_station_action_order"
        const val STATION_ACTION_ORDER = "station_action_order"
        const val HIDDEN_STATION_ACTIONS = "hidden_station_actions"
        const val MONITORING_NOTIFICATION_ICON = "monitoring_notification_icon"
        const val DATA_REFRESH_INTERVAL_SECONDS = "data_refresh_interval_seconds"
        const val DATABASE_SORT_ORDER = "database_sort_order"
        const val SHOW_STATION_ESTIMATED_LOCATIONS = "show_station_estimated_locations"
        const val RECORD_STATIONS_IN_BACKGROUND = "record_stations_in_background"
        const val NOTIFY_NEARBY_STATION = "notify_nearby_station"
        const val NEARBY_STATION_ALERT_THRESHOLD = "nearby_station_alert_threshold"
        const val CUSTOM_NEARBY_TIMING_ADVANCE_ENABLED = "custom_nearby_timing_advance_enabled"
        const val CUSTOM_NEARBY_TIMING_ADVANCE = "custom_nearby_timing_advance"
        const val CUSTOM_NEARBY_LOW_FREQUENCY_ENABLED = "custom_nearby_low_frequency_enabled"
        const val CUSTOM_NEARBY_LOW_FREQUENCY_RSRP = "custom_nearby_low_frequency_rsrp"
        const val CUSTOM_NEARBY_MID_FREQUENCY_ENABLED = "custom_nearby_mid_frequency_enabled"
        const val CUSTOM_NEARBY_MID_FREQUENCY_RSRP = "custom_nearby_mid_frequency_rsrp"
        const val CUSTOM_NEARBY_HIGH_FREQUENCY_ENABLED = "custom_nearby_high_frequency_enabled"
        const val CUSTOM_NEARBY_HIGH_FREQUENCY_RSRP = "custom_nearby_high_frequency_rsrp"
        const val NOTIFY_SPECIAL_STATION = "notify_special_station"
        const val NOTIFY_SPECIFIED_STATION = "notify_specified_station"
        const val SPECIFIED_STATION_ENB = "specified_station_enb"
        /**
         * The stored key omits "primary" even though the constant name includes it.
         */
        const val NOTIFY_UNEXPECTED_PRIMARY_SIGNAL = "notify_unexpected_signal"
        const val NOTIFY_DISTANT_STATION = "notify_distant_station"
        const val NOTIFY_NR_SA_CONNECTION = "notify_nr_sa_connection"
        const val READ_STATION_ALERT_CONTENT_ALOUD = "read_station_alert_content_aloud"
        const val DISTANT_STATION_TA_THRESHOLD = "distant_station_ta_threshold"
        /**
         * The four sound toggles below use keys without "on", unlike their constant names.
         */
        const val SOUND_ON_TAC_CHANGE = "sound_tac_change"
        const val SOUND_ON_PRIMARY_BAND_CHANGE = "sound_primary_band_change"
        const val SOUND_ON_WEAK_SIGNAL = "sound_weak_signal"
        const val WEAK_SIGNAL_RSRP_THRESHOLD = "weak_signal_rsrp_threshold"
        const val SOUND_ON_DISCONNECT = "sound_disconnect"
        const val SOUND_ON_CONNECT = "sound_connect"
        const val MAP_LOCATION_TRACKING_ENABLED = "map_location_tracking_enabled"
        const val MAP_LOCATION_TRACKING_MODE = "map_location_tracking_mode"
        const val MAP_STATION_POSITION_ESTIMATION_ENABLED = "map_station_position_estimation_enabled"
        const val MAP_ONLY_CURRENT_DATA_SIM_CARRIER_STATIONS =
            "map_only_current_data_sim_carrier_stations"
        const val MAP_TRANSPARENCY_PERCENT = "map_transparency_percent"
        const val RRC_DURATION_MINUTES = "rrc_duration_minutes"
        const val USE_CUSTOM_RRC_PING_ADDRESS = "use_custom_rrc_ping_address"
        const val CUSTOM_RRC_PING_ADDRESS = "custom_rrc_ping_address"
        const val CONTINUOUS_DOWNLOAD_SPEED_TEST_ENABLED =
            "continuous_download_speed_test_enabled"
        const val CONTINUOUS_DOWNLOAD_SPEED_TEST_RATE_LIMIT =
            "continuous_download_speed_test_rate_limit"
        const val CONTINUOUS_DOWNLOAD_SPEED_TEST_DURATION_MINUTES =
            "continuous_download_speed_test_duration_minutes"
        const val CONTINUOUS_UPLOAD_SPEED_TEST_ENABLED = "continuous_upload_speed_test_enabled"
        const val CONTINUOUS_UPLOAD_SPEED_TEST_RATE_LIMIT = "continuous_upload_speed_test_rate_limit"
        const val CONTINUOUS_UPLOAD_SPEED_TEST_DURATION_MINUTES =
            "continuous_upload_speed_test_duration_minutes"
        /**
         * Inclusive bounds checked in both update() and read(); any eNB outside them, including 0
         * and negatives, becomes null.
         */
        val VALID_SPECIFIED_ENB_RANGE = 1L..999999L
        /**
         * The only refresh intervals kept; any other stored or requested value becomes 3.
         */
        val REFRESH_INTERVAL_OPTIONS = setOf(2, 3, 4, 5)
    }
}
