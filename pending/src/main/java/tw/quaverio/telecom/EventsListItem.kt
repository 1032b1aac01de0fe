package tw.quaverio.telecom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EventsListItem(
    items: List<NetworkEvent>,
    index: Int,
    filteredEvents: List<NetworkEvent>,
    useChineseNames: Boolean,
    protectStationIdentity: Boolean,
    stationIdentityPrivacyMode: StationIdentityPrivacyMode,
    newestPosition: EventNewestPosition,
) {
    val event = items[index]
    // A date header appears only when the day differs from the previous row; row 0 never gets one.
    if (index > 0 && eventDateKey(event) != eventDateKey(filteredEvents[index - 1])) {
        EventDateHeader(event.occurredAtMillis)
    }
    EventRow(
        event = event,
        useChineseNames = useChineseNames,
        protectStationIdentity = protectStationIdentity,
        stationIdentityPrivacyMode = stationIdentityPrivacyMode,
        current = if (newestPosition == EventNewestPosition.BOTTOM) {
            index == filteredEvents.lastIndex
        } else {
            index == 0
        },
    )
}
