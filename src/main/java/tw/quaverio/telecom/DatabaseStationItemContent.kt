/*
 * Draws one stored station as a card in a lazy list of the station database.
 * DatabaseStationItemContent holds the list-wide inputs and two pieces of shared state, builds the
 * per-card callbacks for the item at an index, and hands everything to DatabaseStationCard. The
 * expanded-history key is one slot for the whole list, so opening one card's connection history
 * closes any other. A tap on a card's action control only stores that station in the
 * pending-action state. The estimated address is looked up on the IO dispatcher and shown with a
 * placeholder until it arrives.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The two MutableState fields are shared by every card: one holds the key of the single card whose
 * history is open (null for none), the other the station whose action was last requested.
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
        // Throws when index is outside items, so it must be an index of the same list the lazy
        // list was given.
        val station = items[index]

        // History expansion is matched on this key, so it follows the station's four identity
        // fields rather than its list position.
        val stationKey: String = databaseCardKey(station)
        val active: Boolean = station.matches(activeStation)
        val connectionHistoryExpanded: Boolean = expandedConnectionHistoryStationKey.value == stationKey
        val onToggleConnectionHistory: (() -> Unit)?
        if (station.connectionHistory.isEmpty()) {
            onToggleConnectionHistory = null
        } else {
            // Kept across recompositions for the same key; the lambda reads the state at click
            // time, so tapping the open card sets null and tapping another card moves the single
            // open slot to it.
            onToggleConnectionHistory = remember(stationKey) {
                {
                    expandedConnectionHistoryStationKey.value =
                        if (expandedConnectionHistoryStationKey.value == stationKey) null else stationKey
                }
            }
        }

        val onStationAction: (() -> Unit)?
        if (readOnly) {
            onStationAction = null
        } else {
            // A new lambda is made only when the station value changes, so the stored pending
            // station is the one this card shows.
            onStationAction = remember(station) {
                {
                    pendingStationAction.value = station
                }
            }
        }

        // Arguments are positional and must keep DatabaseStationCard's parameter order.
        DatabaseStationCard(
            station,
            active,
            connectionHistoryExpanded,
            showEstimatedLocation,
            protectStationIdentity,
            stationIdentityPrivacyMode,
            onToggleConnectionHistory,
            onStationAction,
        )
    }
}

/**
 * The same shape is used for the clip and the border, so the outline follows the rounded corners.
 */
private val DatabaseCardShape = RoundedCornerShape(14.dp)
private val DatabaseCardColor = Color(0xFF0E1629)
private val DatabaseCardBorder = Color(0xFF22324F)

/** What the station action button of a card says to accessibility services (and tests). */
internal const val DatabaseStationActionDescription = "基地台資料操作"

/** Lazy-list key of a station card: the four fields that identify a stored station. */
internal fun databaseCardKey(station: StoredStation): String =
    "${station.rat.name}|${station.plmn}|${station.tac}|${station.enb}"

/** True when [identity] is this station (same RAT, PLMN, TAC and eNB); a null identity matches none. */
internal fun StoredStation.matches(identity: DatabaseStationIdentity?): Boolean =
    identity != null &&
        rat == identity.rat &&
        plmn == identity.plmn &&
        tac == identity.tac &&
        enb == identity.enb

/**
 * One stored station: carrier and RAT, TAC/eNB (masked with [identityPrivacyMode] when
 * [protectStationIdentity]), connection count and times, cells with PCI and bands, the EN-DC mark,
 * the most confident position estimate with its address when [showEstimatedLocation], and the
 * connection history, listed when [connectionHistoryExpanded]. The [active] station (the one now
 * serving) gets a border in its carrier's colour. A null [onToggleConnectionHistory] (no history)
 * or [onStationAction] (read-only) leaves that control out.
 */
@Composable
internal fun DatabaseStationCard(
    station: StoredStation,
    active: Boolean,
    connectionHistoryExpanded: Boolean,
    showEstimatedLocation: Boolean,
    protectStationIdentity: Boolean,
    identityPrivacyMode: StationIdentityPrivacyMode,
    onToggleConnectionHistory: (() -> Unit)?,
    onStationAction: (() -> Unit)?,
) {
    val carrier = Carrier.fromNetwork(station.plmn, null)
    val accent = Color(carrier.accent)
    // Labels follow the RAT: NR SA shows TAC and gNB, WCDMA shows LAC and RNC, and every other
    // RAT, such as LTE, shows TAC and eNB.
    val (areaLabel, siteLabel) = when (station.rat) {
        RadioAccessTechnology.NR_SA -> "TAC" to "gNB"
        RadioAccessTechnology.WCDMA -> "LAC" to "RNC"
        else -> "TAC" to "eNB"
    }
    // With protection on, both values go through StationIdentityPrivacy with the same mode;
    // otherwise they are printed as plain numbers.
    val tac = if (protectStationIdentity) StationIdentityPrivacy.tac(station.tac, identityPrivacyMode) else station.tac.toString()
    val enb = if (protectStationIdentity) StationIdentityPrivacy.enb(station.enb, identityPrivacyMode) else station.enb.toString()
    // The outer vertical padding spaces cards apart; clip comes before background so the fill is
    // rounded, and the inner padding comes last so content sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(DatabaseCardShape)
            .background(DatabaseCardColor)
            .border(1.dp, if (active) accent else DatabaseCardBorder, DatabaseCardShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${carrier.displayName}  ${station.rat.eventLabel}",
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (station.hasEndcConnection) {
                Spacer(Modifier.width(8.dp))
                Text(text = "EN-DC", color = Bright, fontSize = 11.sp)
            }
            if (active) {
                Spacer(Modifier.width(8.dp))
                Text(text = "目前連線", color = Bright, fontSize = 11.sp)
            }
            // The weighted spacer takes the leftover width and pushes the action control to the
            // end edge.
            Spacer(Modifier.weight(1f))
            // The content description lets accessibility services and tests find the control by
            // text, since its visible glyph says nothing.
            if (onStationAction != null) {
                Text(
                    text = "⋮",
                    modifier = Modifier
                        .semantics { contentDescription = DatabaseStationActionDescription }
                        .clickable(onClick = onStationAction)
                        .padding(horizontal = 8.dp),
                    color = Muted,
                    fontSize = 18.sp,
                )
            }
        }
        Text(
            text = "$areaLabel $tac  $siteLabel $enb",
            color = Bright,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(text = "連接次數 ${station.connectionCount}", color = Muted, fontSize = 12.sp)
        Text(
            text = "首次 ${formatDatabaseDateTime(station.firstConnectedAtMillis)}  最後 ${formatDatabaseDateTime(station.lastConnectedAtMillis)}",
            color = Muted,
            fontSize = 12.sp,
        )
        // One line per cell, its bands joined with spaces.
        station.cells.forEach { cell ->
            Text(
                text = "Cell ${cell.cell}  PCI ${cell.pci}  ${cell.bands.joinToString(" ") { it.display() }}",
                color = Bright,
                fontSize = 12.sp,
            )
        }
        if (showEstimatedLocation) {
            // The estimate with the highest confidenceWeight is shown, the first one on a tie;
            // with no estimates nothing is drawn.
            station.positionEstimates.maxByOrNull { it.confidenceWeight }?.let { estimate ->
                DatabaseEstimatedLocation(estimate, accent)
            }
        }
        if (station.connectionHistory.isNotEmpty()) {
            // Sorting newest first is redone only when the history list changes.
            val history = remember(station.connectionHistory) {
                station.connectionHistory.sortedByDescending { it.connectedAtMillis }
            }
            // The header shows the count and an up or down arrow, and it is clickable only when a
            // toggle callback was given.
            Text(
                text = "連線紀錄 ${history.size} 筆 ${if (connectionHistoryExpanded) "▴" else "▾"}",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .then(if (onToggleConnectionHistory != null) Modifier.clickable(onClick = onToggleConnectionHistory) else Modifier),
                color = accent,
                fontSize = 12.sp,
            )
            if (connectionHistoryExpanded) {
                // The card sits inside a lazy list item with unbounded height, so the nested
                // LazyColumn needs this maximum height to measure.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 170.dp)) {
                    // The key lambda joins the connection time with the index, so two connections
                    // at the same time still differ, as in 1000:0 and 1000:1.
                    items(
                        count = history.size,
                        key = DatabaseStationConnectionKey({ index, connection -> "${connection.connectedAtMillis}:$index" }, history),
                        contentType = DatabaseStationConnectionContentType(history),
                    ) { index ->
                        DatabaseStationConnectionItem(history, index, accent)
                    }
                }
            }
        }
    }
}

/** The estimated position of a station and its address, looked up off the main thread. */
@Composable
private fun DatabaseEstimatedLocation(estimate: StoredStationPositionEstimate, accent: Color) {
    val context = LocalContext.current
    // The lookup restarts when the estimate changes; the value starts null, and a null result also
    // keeps the placeholder text on screen.
    val address by produceState<String?>(null, estimate) {
        value = withContext(Dispatchers.IO) { estimatedLocationAddress(context, estimate) }
    }
    // Locale.US keeps a dot as the decimal separator on any device; coordinates get five decimals
    // and the uncertainty is rounded to whole metres, 12.6 showing as 13.
    Text(
        text = String.format(
            Locale.US,
            "推估位置 %.5f, %.5f（±%.0f m）",
            estimate.latitude,
            estimate.longitude,
            estimate.uncertaintyMeters,
        ),
        modifier = Modifier.padding(top = 4.dp),
        color = accent,
        fontSize = 12.sp,
    )
    Text(text = address ?: "地址查詢中…", color = Muted, fontSize = 12.sp)
}
