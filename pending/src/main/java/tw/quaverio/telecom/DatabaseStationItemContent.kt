package tw.quaverio.telecom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item content for one stored station. Both MutableState holders are shared by every item.
 */
internal class DatabaseStationItemContent(
    private val items: List<StoredStation>,
    private val activeStation: DatabaseStationIdentity?,
    private val showEstimatedLocation: Boolean,
    private val protectStationIdentity: Boolean,
    private val stationIdentityPrivacyMode: StationIdentityPrivacyMode,
    private val readOnly: Boolean,
    private val expandedConnectionHistoryStationKey: MutableState<String?>,
    private val pendingStationAction: MutableState<StoredStation?>,
) {
    /** The itemsIndexed content of the station at [index]; [scope] is the item's LazyItemScope. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is past the end of items.
        val station = items[index]

        val stationKey: String = databaseCardKey(station)
        val active: Boolean = station.matches(activeStation)
        val connectionHistoryExpanded: Boolean = expandedConnectionHistoryStationKey.value == stationKey
        val identityPrivacyMode: StationIdentityPrivacyMode = stationIdentityPrivacyMode
        val onToggleConnectionHistory: (() -> Unit)?
        if (station.connectionHistory.isEmpty()) {
            onToggleConnectionHistory = null
        } else {
            // The toggle is rebuilt whenever stationKey changes, so it never captures a stale
            // key.
            val toggle: () -> Unit = remember(stationKey) {
                // A single shared key means at most one station's history is expanded. Tapping
                // the expanded station collapses it.
                {
                    expandedConnectionHistoryStationKey.value =
                        if (expandedConnectionHistoryStationKey.value == stationKey) null else stationKey
                }
            }
            onToggleConnectionHistory = toggle
        }

        val onStationAction: (() -> Unit)?
        if (readOnly) {
            onStationAction = null
        } else {
            // This lambda is keyed on the station instance, so a new instance replaces the
            // captured one.
            val action: () -> Unit = remember(station) {
                {
                    pendingStationAction.value = station
                }
            }
            onStationAction = action
        }

        DatabaseStationCard(
            station,
            active,
            connectionHistoryExpanded,
            showEstimatedLocation,
            protectStationIdentity,
            identityPrivacyMode,
            onToggleConnectionHistory,
            onStationAction,
        )
    }
}
