/*
 * Shows the event log from three view-model flows (events, settings and UI state). The events are
 * put in the order the newest-position setting asks for and laid out in a LazyColumn, with a
 * custom scrollbar beside it. The list and the scrollbar share one LazyListState: the scrollbar
 * reads the first visible index to place its thumb, and its drag handler is given the same state.
 * The list stays on the newest event until the scrollbar reports a user drag. The clear button
 * only raises a confirm flag, and the dialog at the end runs the clear when the user confirms.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The 事件 page: the event log grouped by day, the newest event at the top or the bottom
 * (settings.eventNewestPosition), names in Chinese or English (displayChineseEvents), station
 * numbers masked while fullyHideTacAndEnb is on, the serving primary band above the list when
 * showPrimaryBandInfoAtEventsTop is on, a fast scrollbar, and 清除所有事件記錄 behind a confirm
 * dialog. [readOnly] (no write licence) disables the clear.
 */
@Composable
internal fun EventsPage(viewModel: MainViewModel, readOnly: Boolean, modifier: Modifier = Modifier) {
    // collectAsState recomposes the page on each emission of these flows.
    val events by viewModel.events.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val uiState by viewModel.state.collectAsState()
    // Keyed on viewModel, so the clear function object is built again only when a different view
    // model arrives.
    val clearAllEvents = remember(viewModel) { ClearAllEventsFunction(viewModel) }
    // While this flag is true, the confirm dialog at the bottom of the function is shown.
    var confirmClear by remember { mutableStateOf(false) }
    val newestPosition = settings.eventNewestPosition
    // The log is kept oldest first; TOP shows it the other way round.
    val filteredEvents = remember(events, newestPosition) {
        // asReversed gives a reversed view over events without copying it. Remembering it by
        // events and newestPosition keeps the same list object until one of them changes.
        if (newestPosition == EventNewestPosition.TOP) events.asReversed() else events
    }
    // This one state is passed to both the LazyColumn and EventsScrollBar, so a drag on the bar
    // moves the list and the list moves the thumb.
    val listState = rememberLazyListState()
    // Passed to the scrollbar so its drag handler can launch scroll calls outside composition.
    val scope = rememberCoroutineScope()
    // The list keeps the newest event in view until the user drags the scrollbar.
    var followNewest by remember { mutableStateOf(true) }
    // Runs again when an event is added or removed, when the order flips or when followNewest
    // changes. Nothing on this page sets followNewest back to true, so after a drag the list stays
    // put until the page leaves composition and the remembered flag resets.
    LaunchedEffect(filteredEvents.size, newestPosition, followNewest) {
        if (followNewest && filteredEvents.isNotEmpty()) {
            // The newest event is last for BOTTOM and first otherwise. For example, with 12 events
            // BOTTOM scrolls to index 11 and TOP scrolls to index 0.
            listState.scrollToItem(if (newestPosition == EventNewestPosition.BOTTOM) filteredEvents.lastIndex else 0)
        }
    }

    Column(modifier.fillMaxSize().background(AppBackground).padding(horizontal = 16.dp)) {
        // Pressing only opens the confirm dialog; nothing is cleared here. readOnly disables the
        // button.
        TextButton(
            onClick = { confirmClear = true },
            modifier = Modifier.align(Alignment.End).padding(top = 4.dp),
            enabled = !readOnly,
        ) { ClearAllEventsLabel() }
        if (settings.showPrimaryBandInfoAtEventsTop) {
            // primaryBandInfo returns null when there is no snapshot or no primary cell, and then
            // no line is shown.
            primaryBandInfo(uiState.snapshot)?.let { info ->
                Text(info, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
        // With no events, only the placeholder is shown and no scrollbar is composed.
        if (filteredEvents.isEmpty()) {
            Text("尚無事件記錄", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
        } else {
            Box(Modifier.fillMaxSize()) {
                // The 18 dp end padding equals the scrollbar's 18 dp width, so rows do not sit
                // under the bar.
                LazyColumn(Modifier.fillMaxSize().padding(end = 18.dp), state = listState) {
                    // The key lambda joins the position and the event time, so two events logged
                    // in the same millisecond still get different keys, for example "3:5000" and
                    // "4:5000".
                    items(
                        count = filteredEvents.size,
                        key = EventsListKey({ index, event -> "$index:${event.occurredAtMillis}" }, filteredEvents),
                        contentType = EventsListContentType(filteredEvents),
                    ) { index ->
                        EventsListItem(
                            items = filteredEvents,
                            index = index,
                            filteredEvents = filteredEvents,
                            useChineseNames = settings.displayChineseEvents,
                            protectStationIdentity = settings.fullyHideTacAndEnb,
                            stationIdentityPrivacyMode = StationIdentityPrivacyMode.MASK_THREE,
                            newestPosition = newestPosition,
                        )
                    }
                }
                // A drag on the bar calls onUserScroll, which turns off followNewest and with it
                // the auto-scroll effect above.
                EventsScrollBar(
                    listState = listState,
                    totalItems = filteredEvents.size,
                    onUserScroll = { followNewest = false },
                    scope = scope,
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }

    // The confirm button closes the dialog first and then calls clearAllEvents. Dismissing the
    // dialog or pressing cancel only closes it.
    if (confirmClear) {
        AppAlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { ClearAllEventsLabel() },
            text = { ConfirmClearAllEventsQuestion() },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { ClearEventsCancelLabel() } },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    clearAllEvents()
                }) { ConfirmLabel() }
            },
        )
    }
}

/**
 * The fast scrollbar at the right edge of the event list: dragging it jumps through the list in
 * proportion to the track height (LazyColumnScrollBarDragHandler); the thumb marks the first
 * visible row.
 */
@Composable
private fun EventsScrollBar(
    listState: LazyListState,
    totalItems: Int,
    onUserScroll: () -> Unit,
    scope: CoroutineScope,
    modifier: Modifier,
) {
    // These values live in MutableState holders handed to the drag handler, so it can read and
    // update them across drag callbacks without recomposing.
    val dragStartIndex = remember { mutableStateOf(0) }
    val accumulatedDragPx = remember { mutableStateOf(0f) }
    // Set by onSizeChanged after layout. It is 0 before the first measure, and the thumb offset
    // below then clamps to 0.
    val trackHeightPx = remember { mutableStateOf(0) }
    val thumbHeight = 36.dp
    val thumbHeightPx = with(LocalDensity.current) { thumbHeight.toPx() }
    // For example, with row 50 first visible out of 200 the fraction is 0.25. coerceAtLeast(1)
    // avoids a division by zero when totalItems is 0.
    val fraction = listState.firstVisibleItemIndex.toFloat() / totalItems.coerceAtLeast(1)
    // For example, an 800 px track with a 36 dp thumb at density 2 (72 px) and a fraction of 0.25
    // gives (800 − 72) × 0.25 = 182 px. The result is negative before layout and is clamped to 0.
    val thumbOffsetPx = ((trackHeightPx.value - thumbHeightPx) * fraction).coerceAtLeast(0f)
    // The pointerInput block restarts when totalItems or the handler changes by equality, so a new
    // item count rebinds the drag to the new total.
    Box(
        modifier
            .fillMaxHeight()
            .width(18.dp)
            .onSizeChanged { trackHeightPx.value = it.height }
            .pointerInput(
                totalItems,
                LazyColumnScrollBarDragHandler(
                    listState,
                    onUserScroll,
                    dragStartIndex,
                    accumulatedDragPx,
                    totalItems,
                    scope,
                    trackHeightPx,
                ),
            ),
    ) {
        // The thumb offset is applied in the offset lambda, at layout time, from the value
        // computed in this composition.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, thumbOffsetPx.toInt()) }
                .width(5.dp)
                .height(thumbHeight)
                .background(Muted.copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
        )
    }
}

/**
 * The serving LTE primary cell in one line (carrier, band, EARFCN, PCI, RSRP), or null when the
 * snapshot has no primary cell.
 */
private fun primaryBandInfo(snapshot: NetworkSnapshot?): String? {
    snapshot ?: return null
    // Only the first cell whose role is PRIMARY is used; any other cells are ignored.
    val primary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return null
    // Two spaces separate the fields, giving for example "<carrier>  主頻段 B3  EARFCN 1275  PCI 42
    // RSRP -95". Each value is taken from the cell's display property as it is.
    return "${snapshot.carrier.displayName}  主頻段 ${primary.bandDisplay}  EARFCN ${primary.earfcnDisplay}  " +
        "PCI ${primary.pciDisplay}  RSRP ${primary.rsrpDisplay}"
}
