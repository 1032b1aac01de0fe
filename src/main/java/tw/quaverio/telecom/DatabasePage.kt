/*
 * Builds the station database screen from three view-model flows: the stations, the settings and
 * the live state. The stations are narrowed by search text and carrier, sorted by the stored sort
 * setting, and shown in a lazy list below a block of controls. The search field, search mode,
 * query, carrier and dialog flags are local remembered state, but the sort order is written to the
 * settings and read back from them. Rendering of each card goes through one
 * DatabaseStationItemContent object that shares two MutableState holders with the page; the page
 * watches one of them to open the per-station action dialog. Import, export and clearing are
 * handed to the view model, and its success callbacks set the result line.
 */
package tw.quaverio.telecom

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The carrier choices of the 資料庫 page; an empty PLMN set stands for every carrier. */
private val DatabaseCarrierFilters = listOf(
    DatabaseCarrierFilter("全部電信", emptySet()),
    DatabaseCarrierFilter(Carrier.CHT.displayName, Carrier.CHT.plmns),
    DatabaseCarrierFilter(Carrier.FET.displayName, Carrier.FET.plmns),
    DatabaseCarrierFilter(Carrier.TWM.displayName, Carrier.TWM.plmns + Carrier.TSTAR.plmns),
)

/**
 * Shapes and fills of the chips in DatabaseChoiceRow: the chip at the selected index gets
 * ChoiceSelected, and every other chip gets ChoiceIdle.
 */
private val ChoiceShape = RoundedCornerShape(10.dp)
private val ChoiceSelected = Color(0xFF24406E)
private val ChoiceIdle = Color(0xFF111B31)

/**
 * The 資料庫 page: the stored stations as cards (viewModel.databaseStations), searched by eNB, PCI
 * or TAC (模糊 = contains, 精確 = equals), filtered by carrier and sorted by the
 * databaseSortOrder setting; per station the connection history and the action dialog (delete the
 * station or only its position estimates); clearing by period; CSV export and import through the
 * system document pickers with their result shown. [readOnly] (no write licence) disables every
 * write: the station actions, the clear, the import and the export.
 */
@Composable
internal fun DatabasePage(viewModel: MainViewModel, readOnly: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val stations by viewModel.databaseStations.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val uiState by viewModel.state.collectAsState()
    // remember(viewModel) builds each action object once per view model and keeps it across
    // recompositions, so the dialog callbacks below call the same instances.
    val deleteDatabaseStation = remember(viewModel) { DeleteDatabaseStationFunction(viewModel) }
    val clearStationPositionEstimates = remember(viewModel) { ClearDatabaseStationPositionEstimatesFunction(viewModel) }
    val clearDatabase = remember(viewModel) { ClearDatabaseFunction(viewModel) }

    // Plain remember keeps these only while the page stays in composition; each new entry starts
    // again at eNB, fuzzy, an empty query and the first carrier filter (all carriers).
    var searchField by remember { mutableStateOf(DatabaseSearchField.ENB) }
    var searchMode by remember { mutableStateOf(DatabaseEnbSearchMode.FUZZY) }
    var query by remember { mutableStateOf("") }
    var carrierFilter by remember { mutableStateOf(DatabaseCarrierFilters.first()) }
    var showClearDialog by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    // These are held as MutableState objects, not delegated vars, so the same holders can be
    // passed to DatabaseStationItemContent below. Whenever pendingStationAction is non-null, this
    // page shows the action dialog for that station.
    val expandedConnectionHistoryStationKey = remember { mutableStateOf<String?>(null) }
    val pendingStationAction = remember { mutableStateOf<StoredStation?>(null) }

    // A null uri means the picker was cancelled. Nothing is exported then, and the result line
    // keeps whatever text it had. The suggested file name comes from the launch call in the
    // controls.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            viewModel.exportDatabase(context.contentResolver, uri) { success ->
                resultMessage = if (success) "資料庫已匯出" else "資料庫匯出失敗"
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importDatabase(context.contentResolver, uri) { success ->
                resultMessage = if (success) "資料庫已匯入" else "資料庫匯入失敗：檔案無法讀取、格式不符或與現有資料衝突"
            }
        }
    }

    val sortOrder = settings.databaseSortOrder
    // The list is recomputed only when one of the six keys changes. The query is trimmed first, so
    // " 123 " searches for "123", and a blank query skips the search filter. An empty PLMN set in
    // the carrier filter keeps every station, and the TWM choice also admits TSTAR PLMNs.
    val shownStations = remember(stations, searchField, searchMode, query, carrierFilter, sortOrder) {
        val text = query.trim()
        stations
            .filter { carrierFilter.plmns.isEmpty() || it.plmn in carrierFilter.plmns }
            .filter { text.isEmpty() || it.matchesSearch(searchField, searchMode, text) }
            .let { list ->
                when (sortOrder) {
                    // MOST_RECENT puts the newest last connection first.
                    DatabaseSortOrder.MOST_RECENT -> list.sortedByDescending { it.lastConnectedAtMillis }
                    // MOST_CONNECTED sorts by higher connection count, and equal counts fall back
                    // to the newer last connection. For example, (5 connections, t=200), (5,
                    // t=100) and (3, t=300) come out in that same order.
                    DatabaseSortOrder.MOST_CONNECTED -> list.sortedWith(
                        compareByDescending<StoredStation> { it.connectionCount }.thenByDescending { it.lastConnectedAtMillis },
                    )
                }
            }
    }
    // This object is rebuilt on every recomposition from the current shownStations, and the list
    // passes it only an index. The index therefore has to refer to this same list, which holds
    // because itemsIndexed below iterates shownStations. The privacy mode is fixed at MASK_THREE,
    // while protectStationIdentity follows the fullyHideTacAndEnb setting.
    val itemContent = DatabaseStationItemContent(
        items = shownStations,
        activeStation = activeDatabaseStation(uiState.snapshot),
        showEstimatedLocation = settings.showStationEstimatedLocations,
        protectStationIdentity = settings.fullyHideTacAndEnb,
        stationIdentityPrivacyMode = StationIdentityPrivacyMode.MASK_THREE,
        readOnly = readOnly,
        expandedConnectionHistoryStationKey = expandedConnectionHistoryStationKey,
        pendingStationAction = pendingStationAction,
    )

    // The controls are the first lazy item, so they scroll away together with the cards instead of
    // staying pinned.
    LazyColumn(modifier.fillMaxSize().background(AppBackground).padding(horizontal = 16.dp)) {
        item(key = "database_controls") {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp)) {
                // A choice row reports an index, which is mapped back to the enum through entries.
                // This works because the labels are built from entries in the same order, and
                // ordinal gives the highlighted index.
                DatabaseChoiceRow(DatabaseSearchField.entries.map { it.label }, searchField.ordinal) {
                    searchField = DatabaseSearchField.entries[it]
                }
                DatabaseChoiceRow(DatabaseEnbSearchMode.entries.map { it.label }, searchMode.ordinal) {
                    searchMode = DatabaseEnbSearchMode.entries[it]
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("database_search"),
                    placeholder = { Text("搜尋 ${searchField.label}", color = Muted) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Bright,
                        unfocusedTextColor = Bright,
                        focusedBorderColor = DialogBorderColor,
                        unfocusedBorderColor = DialogBorderColor,
                    ),
                )
                // indexOf finds the highlighted chip because carrierFilter is only ever assigned
                // an element of DatabaseCarrierFilters.
                DatabaseChoiceRow(DatabaseCarrierFilters.map { it.label }, DatabaseCarrierFilters.indexOf(carrierFilter)) {
                    carrierFilter = DatabaseCarrierFilters[it]
                }
                // The sort order has no local state. The tap writes it into the settings, and the
                // new value comes back through the settings flow, where it re-keys shownStations.
                DatabaseChoiceRow(DatabaseSortOrder.entries.map { it.label }, sortOrder.ordinal) { index ->
                    viewModel.updateSettings { it.copy(databaseSortOrder = DatabaseSortOrder.entries[index]) }
                }
                // All three write actions are disabled in readOnly mode, matching the licence
                // state passed in.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showClearDialog = true }, enabled = !readOnly) { Text("清除資料") }
                    TextButton(
                        onClick = { exportLauncher.launch("station_database.csv") },
                        enabled = !readOnly,
                    ) { Text("匯出 CSV") }
                    TextButton(
                        onClick = { importLauncher.launch(arrayOf("text/*")) },
                        enabled = !readOnly,
                    ) { Text("匯入 CSV") }
                }
                // The message stays until the next import or export result replaces it; nothing on
                // this page clears it.
                resultMessage?.let { Text(it, color = Bright, fontSize = 12.sp) }
                // Shows the filtered count against the total. For example, 3 matches out of 10
                // stored stations reads 共 3 筆（全部 10 筆）.
                Text("共 ${shownStations.size} 筆（全部 ${stations.size} 筆）", color = Muted, fontSize = 12.sp)
            }
        }
        // Stable keys from databaseCardKey keep each card's composition state with its station
        // when filtering or sorting moves it. The station argument is unused, because itemContent
        // looks the station up by index.
        itemsIndexed(shownStations, key = { _, station -> databaseCardKey(station) }) { index, _ ->
            itemContent(this, index)
        }
    }

    // The dialog is shown while pendingStationAction holds a station. Every button sets it back to
    // null, so any choice, cancel included, closes the dialog.
    pendingStationAction.value?.let { station ->
        AppAlertDialog(
            onDismissRequest = { pendingStationAction.value = null },
            title = { Text("基地台資料") },
            text = {
                Column {
                    // The pending station is cleared before the action runs; the captured station
                    // value is still passed on.
                    TextButton(
                        onClick = {
                            pendingStationAction.value = null
                            deleteDatabaseStation(station)
                        },
                        content = `ComposableSingletons$MainActivityKt`.deleteStationDataButtonText,
                    )
                    // This choice removes only the station's position estimates and keeps the
                    // station itself.
                    TextButton(
                        onClick = {
                            pendingStationAction.value = null
                            clearStationPositionEstimates(station)
                        },
                        content = `ComposableSingletons$MainActivityKt`.deleteEstimateDataButtonText,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { pendingStationAction.value = null },
                    content = `ComposableSingletons$MainActivityKt`.cancelButtonText,
                )
            },
        )
    }

    // period and action are remembered inside the if-block, so they exist only while the dialog is
    // composed. Each opening therefore starts again at DAYS_90 with position estimates only.
    if (showClearDialog) {
        var period by remember { mutableStateOf(DatabaseClearPeriod.DAYS_90) }
        var action by remember { mutableStateOf(DatabaseClearAction.POSITION_ESTIMATES) }
        // Confirming closes the dialog and calls clearDatabase with the period in days and whether
        // only position estimates are cleared. Dismissing does neither.
        AppAlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清除資料庫") },
            text = {
                Column {
                    Text("清除超過所選期間未再連接的站台", fontSize = 13.sp)
                    DatabaseChoiceRow(DatabaseClearPeriod.entries.map { it.label }, period.ordinal) {
                        period = DatabaseClearPeriod.entries[it]
                    }
                    DatabaseChoiceRow(DatabaseClearAction.entries.map { it.label }, action.ordinal) {
                        action = DatabaseClearAction.entries[it]
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { ClearDatabaseCancelLabel() } },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    clearDatabase(period.days, action.clearPositionEstimatesOnly)
                }) { ClearButtonLabel() }
            },
        )
    }
}

/** A row of choices, the [selected] one highlighted; tapping one calls [onSelect] with its index. */
@Composable
private fun DatabaseChoiceRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // horizontalScroll lets a long row of choices scroll sideways instead of wrapping. In each
    // chip, the end padding lies outside the clip, fill and click area, so the gap stays
    // transparent. The inner padding comes after clickable, so the whole visible chip responds to
    // taps.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 3.dp)) {
        labels.forEachIndexed { index, label ->
            Text(
                text = label,
                modifier = Modifier
                    .padding(end = 6.dp)
                    .clip(ChoiceShape)
                    .background(if (index == selected) ChoiceSelected else ChoiceIdle)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (index == selected) Bright else Muted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Whether the station's [field] (eNB, any cell's PCI, or TAC) contains [text] (FUZZY) or equals it
 * (ADVANCED, shown as 精確搜尋).
 */
private fun StoredStation.matchesSearch(field: DatabaseSearchField, mode: DatabaseEnbSearchMode, text: String): Boolean {
    // PCI yields one string per cell, so a station matches when any of its cells does; eNB and TAC
    // each yield a single decimal string.
    val values = when (field) {
        DatabaseSearchField.ENB -> listOf(enb.toString())
        DatabaseSearchField.PCI -> cells.map { it.pci.toString() }
        DatabaseSearchField.TAC -> listOf(tac.toString())
    }
    // FUZZY is a substring test on the decimal text and ADVANCED an exact one. For example, cells
    // with PCI 12 and 305 match FUZZY "30" through 305 but match nothing for ADVANCED "30". Empty
    // text never reaches here.
    return when (mode) {
        DatabaseEnbSearchMode.FUZZY -> values.any { it.contains(text) }
        DatabaseEnbSearchMode.ADVANCED -> values.any { it == text }
    }
}

/**
 * The station now serving, keyed as the database stores it (RAT, PLMN, TAC, eNB/gNB/RNC), or null
 * when the snapshot has no usable primary cell.
 */
private fun activeDatabaseStation(snapshot: NetworkSnapshot?): DatabaseStationIdentity? {
    // A missing snapshot, a missing PLMN, or a PLMN outside the snapshot carrier's own set all
    // give null, so no card is treated as active.
    snapshot ?: return null
    val plmn = snapshot.plmn?.takeIf { it in snapshot.carrier.plmns } ?: return null
    return when (snapshot.rat) {
        // For NR_SA the identity comes from the SA primary cell resolved against the carrier, and
        // the station id goes into the same slot that LTE uses for the eNB.
        RadioAccessTechnology.NR_SA -> NrSaIdentity.from(snapshot.nrSaPrimaryCell(), snapshot.carrier)?.station?.let {
            DatabaseStationIdentity(RadioAccessTechnology.NR_SA, plmn, it.tac, it.enb)
        }
        // For WCDMA only the ACTIVE cell counts. Its LAC fills the TAC slot, and the RNC is
        // widened to Long for the station-id slot.
        RadioAccessTechnology.WCDMA -> WcdmaStationInfo.from(snapshot.wcdmaCells.firstOrNull { it.role == WcdmaCellRole.ACTIVE })?.let {
            DatabaseStationIdentity(RadioAccessTechnology.WCDMA, plmn, it.lac, it.rnc.toLong())
        }
        else -> StationResolver.from(snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY && !it.isInferred }, snapshot.carrier)?.let {
            // Any RAT besides the two above is recorded as LTE, keyed from the first primary cell
            // that is not inferred.
            DatabaseStationIdentity(RadioAccessTechnology.LTE, plmn, it.tac, it.enb)
        }
    }
}
