package tw.quaverio.telecom

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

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
    // A date header opens each day: above row 0 and wherever the day differs from the previous row.
    if (index == 0 || eventDateKey(event) != eventDateKey(filteredEvents[index - 1])) {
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

/** Accent of the newest ("current") event row. */
private val CurrentEventAccent = Color(0xFF81E0C2)

/**
 * The day an event belongs to, in the phone's time zone: year * 1000 + day of year, so two events
 * share a key exactly when they fall on the same calendar day.
 */
internal fun eventDateKey(event: NetworkEvent): Any {
    val calendar = Calendar.getInstance().apply { timeInMillis = event.occurredAtMillis }
    return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
}

/** The date line above the first event of a day, e.g. "2025/03/14 (週五)". */
@Composable
internal fun EventDateHeader(millis: Long) {
    Text(
        text = SimpleDateFormat("yyyy/MM/dd (EEE)", Locale.TAIWAN).format(Date(millis)),
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        color = Muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One event: its time, its name (Chinese or English) and its detail. With [protectStationIdentity]
 * the TAC/eNB/gNB numbers in the detail are masked by [stationIdentityPrivacyMode]; the [current]
 * (newest) row is drawn in the accent colour.
 */
@Composable
internal fun EventRow(
    event: NetworkEvent,
    useChineseNames: Boolean,
    protectStationIdentity: Boolean,
    stationIdentityPrivacyMode: StationIdentityPrivacyMode,
    current: Boolean,
) {
    val detail = if (protectStationIdentity) {
        StationIdentityPrivacy.maskInText(event.detail, stationIdentityPrivacyMode)
    } else {
        event.detail
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            text = SimpleDateFormat("HH:mm:ss", Locale.TAIWAN).format(Date(event.occurredAtMillis)),
            color = Muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = event.displayName(useChineseNames),
                color = if (current) CurrentEventAccent else Bright,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (detail.isNotEmpty()) {
                Text(text = detail, color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}
