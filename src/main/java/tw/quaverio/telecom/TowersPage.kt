/*
 * Renders the towers page from the view model's flows, showing either the live snapshot or, during
 * a replay, the selected frame's snapshot, RRC status, subscription and speed samples. Every rail
 * tap goes through one dispatcher that calls the view model, flips a setting or toggles local
 * state. The rail draws a preview copy of the saved action order and hidden set, which moveToArea
 * and reorderCurrentGroup edit during a drag. Below the rail sit the replay controls, the SIM
 * header, a status line, the WCDMA/LTE/NR tables with station identity and band bars, the optional
 * traffic chart and the other SIMs. Remembered per-block state tracks station changes and the TA
 * trend, and a per-anchor store supplies a manual NR profile for an NSA primary the phone does not
 * resolve.
 */
package tw.quaverio.telecom

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private val CardBackground = Color(0xFF0D1528)
private val CardBorder = Color(0xFF1E2D4A)
/**
 * Used both for a whole identity value that changed and for single unusual digits marked inside a
 * value.
 */
private val ChangeMarkerColor = Color(0xFFFFC857)
private val ConnectedColor = Color(0xFF81E0C2)
private val DownloadLineColor = Color(0xFF4A9DFF)
private val UploadLineColor = Color(0xFFFF9E42)

/** Width of one action slot of the rail; the drag handler reorders by whole slots. */
private val ActionSlotWidth = 64.dp

/** How far an action must be dragged down (or a hidden one up) to change area. */
private val ActionAreaDropThreshold = 56.dp

/**
 * The RSRP span in dBm that the band bars scale over. The band glyph drops serving readings
 * outside it, and rsrpProgress clamps to 0..1.
 */
private val RsrpRange = -140..-44

/**
 * The 基地台 page: the selected SIM's serving and neighbour cells (LTE, NR, WCDMA) with their
 * station identity, the other SIMs, the action rail (SIM, replay, project save/import, RRC
 * keep-alive, traffic chart, privacy, continuous speed tests) and the replay controls. During a
 * replay the selected frame's snapshot is shown instead of the live one.
 */
@Composable
internal fun TowersPage(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Each collectAsState recomposes the page when its flow emits, so every value below is read
    // fresh on each composition.
    val state by viewModel.state.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val networkSpeed by viewModel.networkSpeed.collectAsState()
    val rrcKeepAliveActive by viewModel.rrcKeepAliveActive.collectAsState()
    val rrcPingMs by viewModel.rrcPingMs.collectAsState()
    val isWifiDefaultNetwork by viewModel.isWifiDefaultNetwork.collectAsState()

    val replay = state.replay
    // Null outside replay, so the fallbacks below pick the live values; during replay it is also
    // null when no frame is selected.
    val replayFrame = replay.selectedFrame.takeIf { replay.isActive }
    // During a replay with no selected frame the snapshot is null, and the status message stays
    // empty because replay.isActive is checked before the permission messages.
    val snapshot = if (replay.isActive) replayFrame?.snapshot else state.snapshot
    // A null frame falls back to the live RRC status, both outside replay and during a replay with
    // no selected frame.
    val rrcStatus = replayFrame?.rrcStatus ?: state.rrcStatus
    val subscriptionId = if (replay.isActive) replayFrame?.subscriptionId else state.selectedSubscriptionId

    // Survives configuration changes through rememberSaveable; the PRIVACY action cycles it, and
    // the action shows as active whenever it is not VISIBLE.
    var identityVisibility by rememberSaveable { mutableStateOf(TowerStationIdentityVisibility.VISIBLE) }
    // The PRIVACY action's choice wins; without one, the 完全隱藏 setting masks as the service does.
    val privacyMode = identityVisibility.privacyMode
        ?: StationIdentityPrivacyMode.MASK_THREE.takeIf { settings.fullyHideTacAndEnb }
    // Toggled by the NETWORK_CHART action and saved the same way, so the chart stays open across
    // configuration changes.
    var chartVisible by rememberSaveable { mutableStateOf(false) }
    // Plain remember: it is set just before an export starts and cleared in its callback, and
    // while true it shows the saving dialog.
    var savingProject by remember { mutableStateOf(false) }

    // Keyed on the view model, so each wrapper is built once per view model rather than on every
    // recomposition.
    val updateSettings = remember(viewModel) { UpdateSettingsFunction(viewModel) }
    val startReplay = remember(viewModel) { StartReplayAction(viewModel) }
    val cycleReplaySubscription = remember(viewModel) { CycleReplaySubscriptionFunction(viewModel) }

    // The picker returns the created document's URI, or null when cancelled; a null URI does
    // nothing.
    val saveProjectLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ReplayProjectArchive.mimeType),
    ) { uri ->
        if (uri != null) {
            // Set before the export call so the dialog covers the whole write; the callback clears
            // it on success and on failure alike.
            savingProject = true
            viewModel.exportReplayProject(context.contentResolver, uri) { success ->
                savingProject = false
                context.toast(if (success) "已儲存回放專案" else "回放專案儲存失敗")
            }
        }
    }
    val importProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The display name is looked up here and passed to the import together with the URI.
            viewModel.importReplayProject(context.contentResolver, uri, context.displayNameOf(uri)) { success ->
                context.toast(if (success) "已匯入回放專案" else "回放專案匯入失敗")
            }
        }
    }

    // While keep-alive is on, a ping runs every second for rrcDurationMinutes, then it stops.
    LaunchedEffect(rrcKeepAliveActive, settings.rrcDurationMinutes) {
        // Turning keep-alive off changes a key, which cancels this coroutine, so the loop needs no
        // check of its own on the flag.
        if (!rrcKeepAliveActive) return@LaunchedEffect
        // Computed when the effect starts. Changing the duration restarts the effect, so the
        // window runs again from that moment; 5 minutes gives 300000 ms.
        val endsAt = System.currentTimeMillis() + settings.rrcDurationMinutes * 60_000L
        while (System.currentTimeMillis() < endsAt) {
            viewModel.measureRrcPing()
            // The delay comes after each ping, so consecutive pings are one second apart plus
            // however long measureRrcPing takes to return.
            delay(RRC_PING_INTERVAL_MILLIS)
        }
        // Reached only when the window runs out, not when the effect is cancelled by a key change.
        viewModel.stopRrcKeepAlive()
    }

    // Closes over this composition's state, so each recomposition builds it again with current
    // values.
    val onAction: (TowerActionId) -> Unit = { action ->
        when (action) {
            TowerActionId.SIM -> if (replay.isActive) {
                cycleReplaySubscription()
            } else {
                // Sorted by slot, so cycling visits SIM 1, SIM 2 and so on, whatever the list's
                // own order.
                val sims = state.simSubscriptions.sortedBy { it.slotIndex }
                if (sims.size > 1) {
                    // The index is -1 when the selected id is missing, which makes the next pick
                    // index 0. With two SIMs, index 0 leads to 1 and index 1 wraps to 0. With one
                    // SIM nothing happens.
                    val current = sims.indexOfFirst { it.subscriptionId == state.selectedSubscriptionId }
                    viewModel.selectSubscription(sims[(current + 1) % sims.size].subscriptionId, state.hasPermissions)
                }
            }
            // During a replay the same action ends it; otherwise it starts one through the
            // remembered wrapper.
            TowerActionId.REPLAY -> if (replay.isActive) viewModel.endReplay(state.hasPermissions) else startReplay()
            // The suggested name carries a timestamp, and the system picker still lets the user
            // change it.
            TowerActionId.SAVE_PROJECT -> saveProjectLauncher.launch(replayProjectFileName())
            TowerActionId.IMPORT_PROJECT -> importProjectLauncher.launch(arrayOf("*/*"))
            TowerActionId.RRC_KEEP_ALIVE -> if (rrcKeepAliveActive) {
                viewModel.stopRrcKeepAlive()
            } else {
                viewModel.startRrcKeepAlive()
            }
            TowerActionId.NETWORK_CHART -> chartVisible = !chartVisible
            TowerActionId.PRIVACY -> identityVisibility = identityVisibility.next()
            // Both continuous speed-test toggles are refused with a toast while Wi-Fi is the
            // default network or a replay runs; otherwise only the settings flag is flipped.
            TowerActionId.CONTINUOUS_DOWNLOAD -> if (isWifiDefaultNetwork || replay.isActive) {
                context.toast("Wi-Fi 連線或回放中無法持續測速")
            } else {
                // The flag is flipped from the settings value the transform receives, not from the
                // settings captured in this closure.
                updateSettings { it.copy(continuousDownloadSpeedTestEnabled = !it.continuousDownloadSpeedTestEnabled) }
            }
            TowerActionId.CONTINUOUS_UPLOAD -> if (isWifiDefaultNetwork || replay.isActive) {
                context.toast("Wi-Fi 連線或回放中無法持續測速")
            } else {
                updateSettings { it.copy(continuousUploadSpeedTestEnabled = !it.continuousUploadSpeedTestEnabled) }
            }
        }
    }
    // Lists the actions drawn highlighted. REPLAY also counts while a replay is still preparing,
    // and SIM, SAVE_PROJECT and IMPORT_PROJECT are never added.
    val activeActions = buildSet {
        if (replay.isActive || replay.isPreparing) add(TowerActionId.REPLAY)
        if (rrcKeepAliveActive) add(TowerActionId.RRC_KEEP_ALIVE)
        if (chartVisible) add(TowerActionId.NETWORK_CHART)
        if (identityVisibility != TowerStationIdentityVisibility.VISIBLE) add(TowerActionId.PRIVACY)
        if (settings.continuousDownloadSpeedTestEnabled) add(TowerActionId.CONTINUOUS_DOWNLOAD)
        if (settings.continuousUploadSpeedTestEnabled) add(TowerActionId.CONTINUOUS_UPLOAD)
    }

    // The whole page scrolls vertically; the rail and the hidden panel scroll sideways on their
    // own.
    Column(
        modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Order and hidden set are written back together in one settings update, so they cannot be
        // saved out of step.
        TowerActionRail(
            settings = settings,
            activeActions = activeActions,
            replayActive = replay.isActive,
            onAction = onAction,
            onConfigurationChanged = { order, hidden ->
                updateSettings { it.copy(stationActionOrder = order, hiddenStationActions = hidden) }
            },
        )
        if (replay.isPreparing) {
            Text("正在準備回放資料…", color = Muted, fontSize = 13.sp)
        }
        if (replay.isActive) {
            ReplayControls(viewModel, replay, state.hasPermissions)
        }
        // Receives the replay-aware snapshot and subscription, so during a replay the header
        // describes the frame rather than the live SIM.
        SimHeader(state, snapshot, subscriptionId, rrcStatus, rrcKeepAliveActive, rrcPingMs)
        // First match wins: airplane mode beats no service, which beats emergency only. Any other
        // snapshot, or an active replay, gives no message. Without a snapshot, the permission
        // message waits until the Taiwan check has left CHECKING.
        val statusMessage = when {
            snapshot != null && snapshot.isAirplaneModeOn -> "飛航模式已開啟"
            snapshot != null && snapshot.serviceAvailability == CellularServiceAvailability.NO_SERVICE -> "無服務"
            snapshot != null && snapshot.serviceAvailability == CellularServiceAvailability.EMERGENCY_ONLY -> "僅限緊急通話"
            snapshot != null || replay.isActive -> null
            !state.hasPermissions && state.taiwanStatus != TaiwanStatus.CHECKING -> "需要位置與電話權限才能讀取基地台資訊"
            state.taiwanStatus == TaiwanStatus.CHECKING -> "正在讀取基地台資訊…"
            else -> "目前沒有可用的 SIM 卡或基地台資訊"
        }
        if (statusMessage != null) {
            Text(
                statusMessage,
                modifier = Modifier.fillMaxWidth().testTag("towers_status").padding(vertical = 12.dp),
                color = Bright,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The tables need a snapshot; with none, only the status message above stands in for them.
        if (snapshot != null) {
            CellTables(snapshot, settings, privacyMode, subscriptionId)
        }
        if (chartVisible) {
            // A replay charts its recorded samples and live mode charts the view model's samples;
            // in both cases the UI state is built from the sample list alone.
            NetworkChart(NetworkSpeedUiState(if (replay.isActive) replay.networkSpeedSamples else networkSpeed.samples))
        }
        // Receives the shown subscription so that SIM is left out of the summary.
        OtherSimSummaries(state, subscriptionId)
    }

    // The dismiss request does nothing, so back presses and outside taps cannot close the dialog;
    // only the export callback clears savingProject.
    if (savingProject) {
        Dialog(onDismissRequest = {}) { ComposableSingletonsMainActivityKt.SavingDialog() }
    }
}

/**
 * Spacing between keep-alive pings in milliseconds.
 */
private const val RRC_PING_INTERVAL_MILLIS = 1_000L

/**
 * Short toast used for project save and import results and for refused speed-test toggles.
 */
private fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/** The picked document's display name, or its last path segment when the provider gives none. */
private fun Context.displayNameOf(uri: Uri): String =
    runCatching {
        // Returns null for a null cursor or an empty one, and runCatching turns a thrown query
        // into null. The chain then falls back to the URI's last path segment and finally to a
        // fixed name.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "回放專案"

/**
 * Uses local time to the second with Locale.US digits, so two saves within the same second get the
 * same suggested name.
 */
private fun replayProjectFileName(): String =
    "回放專案_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.zlog"

/**
 * Formats a frame's capture time in the device's default time zone, using Locale.US digits.
 */
private fun formatFrameTime(millis: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Date(millis))

// ---------------------------------------------------------------------------------------------
// Action rail

private fun TowerActionId.label(replayActive: Boolean): String = when (this) {
    TowerActionId.SIM -> "SIM"
    // Only REPLAY's label depends on state: it switches to the end-replay wording while a replay
    // runs.
    TowerActionId.REPLAY -> if (replayActive) "結束回放" else "回放"
    TowerActionId.SAVE_PROJECT -> "儲存專案"
    TowerActionId.IMPORT_PROJECT -> "匯入專案"
    TowerActionId.RRC_KEEP_ALIVE -> "保持連線"
    TowerActionId.NETWORK_CHART -> "流量圖"
    TowerActionId.PRIVACY -> "隱私"
    TowerActionId.CONTINUOUS_DOWNLOAD -> "持續下載"
    TowerActionId.CONTINUOUS_UPLOAD -> "持續上傳"
}

/**
 * The saved order with any action it lacks appended, so every action has a place (the setting is
 * not checked when stored).
 */
private fun completeActionOrder(order: List<TowerActionId>): List<TowerActionId> =
    order.distinct() + TowerActionId.entries.filterNot { it in order }

/**
 * The actions in their saved order. A long press starts dragging (when the rail gesture setting
 * is on): sideways reorders, down past the threshold hides, and a hidden action dragged up comes
 * back. Hidden actions wait in a panel shown while dragging or while 自訂排序 is on.
 */
@Composable
private fun TowerActionRail(
    settings: AppSettings,
    activeActions: Set<TowerActionId>,
    replayActive: Boolean,
    onAction: (TowerActionId) -> Unit,
    onConfigurationChanged: (List<TowerActionId>, Set<TowerActionId>) -> Unit,
) {
    // rememberUpdatedState lets the drag handler, which is remembered without the settings as a
    // key, still read the latest saved order and hidden set.
    val savedOrder = rememberUpdatedState(completeActionOrder(settings.stationActionOrder))
    val savedHiddenActions = rememberUpdatedState(settings.hiddenStationActions)
    // The preview is what the rail draws. It is seeded once from the saved order, and a drag edits
    // it before anything is saved.
    val previewOrder = remember { mutableStateOf(savedOrder.value) }
    val previewHiddenActions = remember { mutableStateOf(savedHiddenActions.value) }
    // Null when no drag is running. Otherwise it holds the action under the finger, and while it
    // is set the hidden panel stays open.
    val draggingAction = remember { mutableStateOf<TowerActionId?>(null) }
    // Pixel offsets of the dragged slot from its laid-out place, applied in that slot's
    // graphicsLayer.
    val dragOffsetX = remember { mutableStateOf(0f) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    // Outside a drag the preview follows the saved settings.
    LaunchedEffect(savedOrder.value, savedHiddenActions.value) {
        // While a drag runs the preview is left alone, so a settings emission mid-drag does not
        // snap the rail back.
        if (draggingAction.value == null) {
            previewOrder.value = savedOrder.value
            previewHiddenActions.value = savedHiddenActions.value
        }
    }
    val density = LocalDensity.current
    // Pixel sizes are converted once per composition and also serve as keys for the drag handler
    // below.
    val slotWidth = with(density) { ActionSlotWidth.toPx() }
    val dropThreshold = with(density) { ActionAreaDropThreshold.toPx() }

    @Composable
    fun Slot(action: TowerActionId, inPanel: Boolean) {
        val dragging = draggingAction.value == action
        // Rebuilt only when the action or a pixel size changes. Every slot shares the same drag
        // state holders, so only one drag is tracked at a time.
        val dragHandler = remember(action, slotWidth, dropThreshold) {
            TowerActionDragHandler(
                action = action,
                draggingAction = draggingAction,
                dragOffsetX = dragOffsetX,
                dragOffsetY = dragOffsetY,
                verticalDropThreshold = dropThreshold,
                onConfigurationChanged = onConfigurationChanged,
                currentPreviewHiddenActions = previewHiddenActions,
                currentPreviewOrder = previewOrder,
                previewHiddenActions = previewHiddenActions,
                previewOrder = previewOrder,
                savedOrder = savedOrder,
                savedHiddenActions = savedHiddenActions,
                slotWidth = slotWidth,
            )
        }
        // Without the rail gesture setting there is no drag at all, but the tap below still calls
        // onAction.
        val gestureModifier = if (settings.stationActionRailGestureEnabled) {
            Modifier.pointerInput(key1 = dragHandler, block = dragHandler)
        } else {
            Modifier
        }
        val active = action in activeActions
        Column(
            Modifier
                .width(ActionSlotWidth)
                .graphicsLayer {
                    // Only the dragged slot moves and fades; the others keep their places until
                    // the preview order changes.
                    if (dragging) {
                        translationX = dragOffsetX.value
                        translationY = dragOffsetY.value
                        alpha = 0.85f
                    }
                }
                .then(gestureModifier)
                .testTag("tower_action_${action.name}")
                .clickable { onAction(action) }
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Purple marks an active action in the icon box, its border and the label.
            val color = if (active) DialogActionPurple else Bright
            Box(
                Modifier
                    .size(36.dp)
                    .background(if (active) DialogActionPurple.copy(alpha = 0.18f) else CardBackground, RoundedCornerShape(12.dp))
                    .border(1.dp, if (active) DialogActionPurple else CardBorder, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Text glyphs and the shield glyph take this colour from LocalContentColor, so
                // they match the label.
                CompositionLocalProvider(LocalContentColor provides color) {
                    ActionGlyph(action, active, inPanel)
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(action.label(replayActive), color = color, fontSize = 10.sp, maxLines = 1, textAlign = TextAlign.Center)
        }
    }

    // Read from the preview, so a drag reshuffles the rail live before anything is saved.
    val order = previewOrder.value
    val hidden = previewHiddenActions.value
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // The rail shows the non-hidden actions in preview order.
        order.filterNot { it in hidden }.forEach { Slot(it, inPanel = false) }
    }
    // Hidden actions keep their place in the full order, so the panel lists them in that relative
    // order.
    val hiddenActions = order.filter { it in hidden }
    // The panel opens during any drag, so a rail action can be dropped into it even when 自訂排序 is
    // off.
    if (settings.customizeStationActionOrder || draggingAction.value != null) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .padding(6.dp),
        ) {
            Text("隱藏的按鈕（長按拖曳：向上拖回列上，向下拖入此區）", color = Muted, fontSize = 11.sp)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                hiddenActions.forEach { Slot(it, inPanel = true) }
            }
        }
    }
}

/** The rail glyphs of the singleton fragments; the other actions show a text mark. */
@Composable
private fun ActionGlyph(action: TowerActionId, active: Boolean, inPanel: Boolean) {
    // In the panel, the save and import actions use their panel variants; every other action draws
    // the same in both areas.
    when (action) {
        TowerActionId.SAVE_PROJECT -> if (inPanel) SaveGlyphWithContentColorInPanel() else SaveGlyphWithContentColor()
        TowerActionId.IMPORT_PROJECT -> if (inPanel) ImportGlyphWithContentColorInPanel() else ImportGlyphWithContentColor()
        // The RRC keep-alive action shows the status indicator column while active and the RRC
        // text otherwise.
        TowerActionId.RRC_KEEP_ALIVE -> if (active) StatusIndicatorColumn() else RrcStatusText()
        TowerActionId.CONTINUOUS_DOWNLOAD, TowerActionId.CONTINUOUS_UPLOAD ->
            if (active) ContinuousTransferOnGlyph() else ContinuousTransferOffGlyph()
        TowerActionId.REPLAY -> if (active) ReplayPauseGlyphWithContentColor() else Text("⟲", fontSize = 18.sp)
        TowerActionId.SIM -> Text("SIM", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        TowerActionId.NETWORK_CHART -> Text("∿", fontSize = 18.sp)
        TowerActionId.PRIVACY -> ShieldMenuGlyph(LocalContentColor.current, Modifier.size(20.dp))
    }
}

/**
 * Moves [action] between the rail and the hidden panel ([toOptional] true hides it): it leaves its
 * place and becomes the last of the area it joins, the rest keeping their order. The drag offsets
 * start again from the new place.
 */
internal fun moveToArea(
    currentPreviewOrder: State<List<TowerActionId>>,
    currentPreviewHiddenActions: State<Set<TowerActionId>>,
    previewHiddenActions: MutableState<Set<TowerActionId>>,
    previewOrder: MutableState<List<TowerActionId>>,
    dragOffsetX: MutableState<Float>,
    dragOffsetY: MutableState<Float>,
    action: TowerActionId,
    toOptional: Boolean,
) {
    // Reads the current preview, not the saved settings, so repeated moves within one drag build
    // on each other.
    val hidden = currentPreviewHiddenActions.value
    val nextHidden = if (toOptional) hidden + action else hidden - action
    val rest = currentPreviewOrder.value - action
    // Index of the last member of the target area once the action has moved; -1 when that area is
    // empty, which puts the action at index 0. For example, with order A,B,C,D and D hidden,
    // hiding B leaves rest A,C,D; D at 2 is the last hidden, so B lands at 3, giving A,C,D,B.
    val lastOfTargetArea = rest.indexOfLast { (it in nextHidden) == toOptional }
    previewOrder.value = rest.toMutableList().apply { add(lastOfTargetArea + 1, action) }
    previewHiddenActions.value = nextHidden
    // Both offsets reset because the slot is laid out again in the other area, and the old offsets
    // would misplace it.
    dragOffsetX.value = 0f
    dragOffsetY.value = 0f
}

/**
 * Reorders the dragged [action] within its own area (the hidden panel when [isPanelDrag]) by the
 * whole slots [offsetX] spans; the other area keeps its places in the order. The drag offset keeps
 * what is left over, so the action stays under the finger.
 */
internal fun reorderCurrentGroup(
    slotWidth: Float,
    currentPreviewOrder: State<List<TowerActionId>>,
    currentPreviewHiddenActions: State<Set<TowerActionId>>,
    previewOrder: MutableState<List<TowerActionId>>,
    dragOffsetX: MutableState<Float>,
    action: TowerActionId,
    isPanelDrag: Boolean,
    offsetX: Float,
) {
    // A zero or negative slot width cannot be divided into whole slots, so nothing changes.
    if (slotWidth <= 0f) return
    val order = currentPreviewOrder.value
    val hidden = currentPreviewHiddenActions.value
    // The group is the dragged action's own area: the hidden actions for a panel drag, the visible
    // ones for a rail drag.
    val group = order.filter { (it in hidden) == isPanelDrag }
    val from = group.indexOf(action)
    // -1 when the action is not in that area under the current preview; nothing changes then.
    if (from < 0) return
    // Rounds to the nearest whole slot and clamps to the group. With 100 px slots and a 160 px
    // offset from index 0 in a group of four, 1.6 rounds to 2, so to is 2; from index 3 the same
    // offset clamps to 3 and returns.
    val to = (from + (offsetX / slotWidth).roundToInt()).coerceIn(0, group.lastIndex)
    if (to == from) return
    // The reordered members are fed back into the positions the group holds in the full order, so
    // the other area keeps its indexes. For example, A,h,B,C with h hidden and A moved to the end
    // of its group gives group B,C,A and full order B,h,C,A.
    val reordered = group.toMutableList().apply { add(to, removeAt(from)) }.iterator()
    previewOrder.value = order.map { if ((it in hidden) == isPanelDrag) reordered.next() else it }
    // Takes away the pixels the move accounts for: in the example above, 160 − 2 × 100 leaves −40
    // px, so the slot sits 40 px left of its new place, still under the finger.
    dragOffsetX.value = offsetX - (to - from) * slotWidth
}

// ---------------------------------------------------------------------------------------------
// Replay

@Composable
private fun ReplayControls(viewModel: MainViewModel, replay: ReplayUiState, hasPermissions: Boolean) {
    // Each replay wrapper is remembered per view model, so the callbacks below keep a stable
    // identity.
    val selectFrame = remember(viewModel) { ReplaySelectFrame(viewModel) }
    val stepFrame = remember(viewModel) { ReplayStepFrame(viewModel) }
    val togglePlayback = remember(viewModel) { ReplayTogglePlayback(viewModel) }
    val advancePlayback = remember(viewModel) { ReplayAdvancePlayback(viewModel) }
    val cycleRate = remember(viewModel) { ReplayCycleRate(viewModel) }
    val toggleStationaryGpsSkip = remember(viewModel) { ReplayToggleStationaryGpsSkip(viewModel) }

    // Each shown frame waits its playback delay before the next one.
    LaunchedEffect(replay.isPlaying, replay.selectedFrameIndex, replay.playbackFrameDelayMillis) {
        // Keyed on the frame index, so each advance restarts the wait for the next frame. Pausing
        // or changing the rate cancels a pending delay and starts over.
        if (replay.isPlaying) {
            delay(replay.playbackFrameDelayMillis)
            advancePlayback()
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .testTag("replay_controls")
            .background(CardBackground, RoundedCornerShape(14.dp))
            .border(1.dp, DialogBorderColor, RoundedCornerShape(14.dp))
            .padding(10.dp),
    ) {
        // May be null; the time text then shows "-".
        val frame = replay.selectedFrame
        Text(
            buildString {
                append("回放中")
                replay.importedProjectName?.let { append("・$it") }
            },
            color = DialogActionPurple,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Shows a 1-based position, so index 0 of 12 frames reads 1/12.
        Text(
            "${frame?.capturedAtMillis?.let(::formatFrameTime) ?: "-"}　${replay.selectedFrameIndex + 1}/${replay.frames.size}",
            color = Bright,
            fontSize = 13.sp,
        )
        // With a single frame the slider range would be 0..0, so the slider is left out.
        if (replay.frames.size > 1) {
            // The slider's float value is rounded to the nearest frame index before it is
            // selected.
            Slider(
                value = replay.selectedFrameIndex.toFloat(),
                onValueChange = { selectFrame(it.roundToInt()) },
                valueRange = 0f..replay.frames.lastIndex.toFloat(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The buttons on either side of play step one frame back or forward.
            ReplayButton("◀") { stepFrame(-1) }
            Box(
                Modifier.size(36.dp).testTag("replay_play").clickable { togglePlayback() },
                contentAlignment = Alignment.Center,
            ) {
                if (replay.isPlaying) ReplayPauseGlyph(Bright) else Text("▶", color = Bright, fontSize = 18.sp)
            }
            ReplayButton("▶▶") { stepFrame(1) }
            // The label shows the current playback multiplier, and tapping cycles it.
            ReplayButton("×${replay.playbackTimeMultiplier}") { cycleRate() }
            // The label reflects whether stationary GPS stretches are skipped, and tapping toggles
            // that.
            ReplayButton(if (replay.skipStationaryGps) "略過靜止 開" else "略過靜止 關") { toggleStationaryGpsSkip() }
        }
        // Passes the permission flag, as the rail's REPLAY action does when it ends a replay.
        TextButton(onClick = { viewModel.endReplay(hasPermissions) }) {
            Text("結束回放", color = DialogActionPurple)
        }
    }
}

@Composable
private fun ReplayButton(text: String, onClick: () -> Unit) {
    // Bordered text button shared by the step, rate and skip controls.
    Box(
        Modifier
            .border(1.dp, CardBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(text, color = Bright, fontSize = 13.sp)
    }
}

// ---------------------------------------------------------------------------------------------
// SIM header and other SIMs

private fun simLabel(state: AppUiState, subscriptionId: Int?): String =
    state.simSubscriptions.firstOrNull { it.subscriptionId == subscriptionId }
        ?.let { "SIM ${it.slotIndex + 1}" }
        ?: "SIM"

/**
 * WCDMA prefers its specific network type's label. LTE with NSA is checked before LTE-A, so a
 * snapshot with both flags shows the NSA text.
 */
private fun NetworkSnapshot.ratLabel(): String = when {
    rat == RadioAccessTechnology.WCDMA -> wcdmaNetworkType?.displayLabel ?: rat.eventLabel
    rat == RadioAccessTechnology.LTE && isNrNsa -> "LTE + 5G NSA"
    rat == RadioAccessTechnology.LTE && isLteAdvanced -> "LTE-A"
    else -> rat.eventLabel
}

@Composable
private fun SimHeader(
    state: AppUiState,
    snapshot: NetworkSnapshot?,
    subscriptionId: Int?,
    rrcStatus: RrcDisplayStatus,
    rrcKeepAliveActive: Boolean,
    rrcPingMs: Int?,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                simLabel(state, subscriptionId),
                modifier = Modifier.testTag("towers_sim"),
                color = DialogActionPurple,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(8.dp))
            // The operator name is shown only when the carrier is UNKNOWN and the name is not
            // blank; otherwise the carrier's display name is used, and "-" when there is no
            // snapshot.
            val carrier = snapshot?.let {
                it.operatorName?.takeIf { name -> name.isNotBlank() && it.carrier == Carrier.UNKNOWN } ?: it.carrier.displayName
            } ?: "-"
            // The carrier's accent colours the name, and Bright is used when there is no snapshot.
            Text(carrier, modifier = Modifier.testTag("towers_carrier"), color = snapshot?.let { Color(it.carrier.accent) } ?: Bright, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Badge for the shown subscription, placed at the row's end by the weighted spacer.
            LteLockBadge(subscriptionId)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(snapshot?.ratLabel() ?: "-", color = Bright, fontSize = 13.sp)
            // UNAVAILABLE shows nothing, so the row then holds only the RAT label and the flags.
            when (rrcStatus) {
                RrcDisplayStatus.CONNECTED -> Text("RRC 連線", color = ConnectedColor, fontSize = 12.sp, fontFamily = StatusIndicatorFont)
                RrcDisplayStatus.IDLE -> Text("RRC 閒置", color = Muted, fontSize = 12.sp, fontFamily = StatusIndicatorFont)
                RrcDisplayStatus.UNAVAILABLE -> Unit
            }
            if (state.isNonDataSim) Text("非行動數據 SIM", color = Muted, fontSize = 12.sp)
            if (snapshot?.isDomesticRoaming == true) Text("國內漫遊", color = Muted, fontSize = 12.sp)
        }
        // The ping line appears only while keep-alive runs.
        if (rrcKeepAliveActive) {
            Text(
                when {
                    // Null means no result yet, and a negative value is read as a timeout.
                    rrcPingMs == null -> "Ping 測量中…"
                    rrcPingMs < 0 -> "Ping 逾時"
                    else -> "Ping $rrcPingMs ms"
                },
                modifier = Modifier.testTag("towers_rrc_ping"),
                color = ConnectedColor,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun OtherSimSummaries(state: AppUiState, shownSubscriptionId: Int?) {
    // Drops the shown subscription; with nothing left, the section is not drawn.
    val others = state.otherSimSnapshots.filterKeys { it != shownSubscriptionId }
    if (others.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("其他 SIM", color = Muted, fontSize = 12.sp)
        others.forEach { (id, other) ->
            val primary = other.cells.firstOrNull { it.role == CellRole.PRIMARY }
            // listOfNotNull drops the band and RSRP when the other SIM has no primary cell, and
            // the remaining parts are joined with ・.
            Text(
                listOfNotNull(
                    simLabel(state, id),
                    other.carrier.displayName,
                    other.ratLabel(),
                    primary?.bandDisplay,
                    primary?.let { "RSRP ${it.rsrpDisplay}" },
                ).joinToString("・"),
                color = Bright,
                fontSize = 13.sp,
            )
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Cell tables

/** NR rows of the snapshot: the modem's own rows in direct mode, else classified from the raw cells. */
private fun NetworkSnapshot.nrDisplayCells(): List<DisplayNrCell> {
    // Direct modem mode returns the modem's rows unchanged, with no classification and no NSA
    // placeholder.
    if (directModemMode) return directNrCells
    if (rat == RadioAccessTechnology.NR_SA) {
        // SA classifies its own input with no LTE serving bands or EARFCNs and no LTE primary PCI.
        return NrCellClassifier.classify(carrier, nrSaDisplayInput(), emptySet(), emptySet(), nrComponentBandwidthsKhz, null)
    }
    // With no NR cells and no NSA flag there are no NR rows, so the NR table is skipped.
    if (allNrCells.isEmpty() && !isNrNsa) return emptyList()
    // The serving LTE cells, meaning everything but neighbours, tell the classifier which bands
    // and EARFCNs the LTE side already uses.
    val serving = cells.filter { it.role != CellRole.NEIGHBOR }
    // The LTE primary's PCI, or null when there is no primary.
    val ltePrimaryPci = cells.firstOrNull { it.role == CellRole.PRIMARY }?.raw?.pci
    val classified = NrCellClassifier.classify(
        carrier = carrier,
        input = allNrCells,
        lteServingBands = serving.map { it.bandDisplay }.toSet(),
        lteServingEarfcn = serving.map { it.raw.earfcn }.toSet(),
        directBandwidthsKhz = nrComponentBandwidthsKhz,
        ltePrimaryPci = ltePrimaryPci,
        cachedPrimaryProfile = cachedNrPrimaryProfile,
    )
    // NSA with no NR row still has an NR leg: it shows as an unresolved P.
    return if (isNrNsa && classified.none { it.role == NrCellRole.PRIMARY }) {
        // The placeholder primary goes first, ahead of the classified rows.
        listOf(DisplayNrCell.unresolvedPrimary(ltePrimaryPci)) + classified
    } else {
        classified
    }
}

/**
 * A null mode prints the plain number; otherwise StationIdentityPrivacy formats it for that mode.
 * The enb variant below works the same way.
 */
private fun StationIdentityPrivacyMode?.tac(value: Int): String = this?.let { StationIdentityPrivacy.tac(value, it) } ?: value.toString()

private fun StationIdentityPrivacyMode?.enb(value: Long): String = this?.let { StationIdentityPrivacy.enb(value, it) } ?: value.toString()

@Composable
private fun CellTables(
    snapshot: NetworkSnapshot,
    settings: AppSettings,
    privacyMode: StationIdentityPrivacyMode?,
    subscriptionId: Int?,
) {
    val context = LocalContext.current
    val ltePrimary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY }
    // 射向+頻率 mode shows the raw cell ID in the station line and enables marking its unusual digits.
    val showRawCellId = settings.cellDisplayMode == CellDisplayMode.SECTOR_AND_FREQUENCY

    // The WCDMA table appears for a WCDMA RAT or whenever WCDMA cells were reported, even under
    // another RAT.
    if (snapshot.rat == RadioAccessTechnology.WCDMA || snapshot.wcdmaCells.isNotEmpty()) {
        WcdmaTable(snapshot, privacyMode)
    }
    if (snapshot.cells.isNotEmpty()) {
        // No station line when the resolver returns null, for instance when there is no LTE
        // primary.
        val station = StationResolver.from(ltePrimary, snapshot.carrier)
        if (station != null) {
            StationBlock(
                identityLabel = "eNB",
                station = station,
                privacyMode = privacyMode,
                showRawCellId = showRawCellId,
                carrier = snapshot.carrier,
            )
        }
        // The band bars read the unfiltered snapshot, so inferred cells still light their bands.
        TowerBandGlyph(snapshot, settings.towerGlyphSignalBrightness, subscriptionId)
        // Inferred components only with 推測缺少的 CA 頻段; S Cell回傳順序優先 renumbers the secondaries.
        val lteCells = snapshot.cells.filter { settings.inferMissingCaBands || !it.isInferred }.let { cells ->
            if (settings.caBandOrderPreference == CaBandOrderPreference.SECONDARY_CELL_RETURN) CellClassifier.withRawSecondaryOrder(cells) else cells
        }
        // The table gets a copy whose cells are the filtered, possibly reordered list; the NR part
        // below still uses the original snapshot.
        LteTable(snapshot.copy(cells = lteCells), settings.lteBandPresentation, settings.hideInferredMarkers)
    }

    // Classified once per snapshot object; a new snapshot is classified again.
    val nrCells = remember(snapshot) { snapshot.nrDisplayCells() }
    // Returns before the NR state is remembered, so the manual-profile state below exists only
    // while NR rows are shown.
    if (nrCells.isEmpty()) return

    // Manual NR profile: kept per LTE anchor, used for an NSA primary the phone does not resolve.
    val manualStore = remember { ManualNrSelectionStore(context) }
    // Bumped after a save so the remember below reloads the stored profile for the same key.
    var manualRevision by remember { mutableIntStateOf(0) }
    // Only NSA with an LTE primary has a key; without one, no manual profile is loaded and none is
    // offered.
    val manualKey = ltePrimary?.takeIf { snapshot.isNrNsa }?.let { ManualNrSelectionKey.from(snapshot.carrier, it.raw) }
    val manualProfile = remember(manualKey, manualRevision) { manualKey?.let(manualStore::load) }
    // A stored profile replaces only a primary row that has no resolvable identity; every other
    // row passes through unchanged.
    val rows = nrCells.map { cell ->
        if (cell.role == NrCellRole.PRIMARY && cell.hasNoResolvablePrimaryIdentity && manualProfile != null) {
            DisplayNrCell.manualPrimary(manualProfile, cell)
        } else {
            cell
        }
    }
    // Computed from the rows before substitution, so it stays true once a manual profile fills the
    // row; the notice below also checks manualProfile.
    val unresolvedNsaPrimary = snapshot.isNrNsa && nrCells.any { it.role == NrCellRole.PRIMARY && it.hasNoResolvablePrimaryIdentity }
    var choosingProfile by remember { mutableStateOf(false) }

    if (snapshot.rat == RadioAccessTechnology.NR_SA) {
        // The SA station identity comes from the SA primary cell, using the configured gNB cell-ID
        // length.
        val sa = NrSaIdentity.from(snapshot.nrSaPrimaryCell(), snapshot.carrier, settings.nrGnbCellLength)
        if (sa != null) {
            StationBlock(identityLabel = "gNB", station = sa.station, privacyMode = privacyMode, showRawCellId = showRawCellId)
        }
        // The large metrics use the first primary row, after any manual substitution.
        rows.firstOrNull { it.role == NrCellRole.PRIMARY }?.let { SaMetrics(it, sa?.station?.taText) }
    }
    // Only a primary row that is manual or unresolved opens the chooser, and only when there is a
    // key to save under.
    NrTable(rows, snapshot.rat == RadioAccessTechnology.NR_SA, settings.hideInferredMarkers) { cell ->
        if (manualKey != null && cell.role == NrCellRole.PRIMARY && (cell.isManualSelection || cell.hasNoResolvablePrimaryIdentity)) {
            choosingProfile = true
        }
    }

    // The notice is asked for only while the primary is unresolved and no manual profile covers
    // it.
    NrNsaBandNotice(unresolvedNsaPrimary && manualProfile == null)
    // Choosing "no profile" also goes through save and the revision bump, with null as the
    // profile.
    if (choosingProfile && manualKey != null) {
        ManualNrProfileDialog(
            carrier = snapshot.carrier,
            onChoose = { profile ->
                manualStore.save(manualKey, profile)
                manualRevision++
                choosingProfile = false
            },
            onDismiss = { choosingProfile = false },
        )
    }
}

@Composable
private fun TableCard(content: @Composable () -> Unit) {
    // Shared card frame for every table and for the traffic chart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(14.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) { content() }
}

/**
 * Relative widths of the eight table columns by position. TableRow reads the weight by index, so a
 * row needs no more than eight values.
 */
private val ColumnWeights = listOf(0.8f, 1.1f, 1.5f, 1.2f, 1f, 1f, 1f, 0.9f)

/** One table line; with [hideMarkers] (隱藏推測標記) the values lose their trailing inferred mark "*". */
@Composable
private fun TableRow(values: List<String>, color: Color, bold: Boolean = false, modifier: Modifier = Modifier, hideMarkers: Boolean = false) {
    Row(modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // removeSuffix drops only one trailing *, and only when hideMarkers is set; header rows
        // never set it.
        values.forEachIndexed { index, value ->
            Text(
                if (hideMarkers) value.removeSuffix("*") else value,
                modifier = Modifier.weight(ColumnWeights[index]),
                color = color,
                fontSize = 12.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** Heading of a connection table: the title between 收合 (left) and 展開 (right) of the neighbour rows. */
@Composable
private fun TableHeading(title: String, neighbourCount: Int, expanded: MutableState<Boolean>) {
    // Always composes three texts, left blank when they do not apply, so
    // ConnectionTableHeadingPolicy always measures title, collapse and expand in that order.
    Layout(
        content = {
            Text(title, color = Bright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                if (expanded.value && neighbourCount > 0) "收合" else "",
                modifier = Modifier.clickable { expanded.value = false }.padding(6.dp),
                color = Muted,
                fontSize = 12.sp,
            )
            Text(
                if (!expanded.value && neighbourCount > 0) "展開鄰區 $neighbourCount" else "",
                modifier = Modifier.clickable { expanded.value = true }.padding(6.dp),
                color = Muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        },
        measurePolicy = ConnectionTableHeadingPolicy,
    )
}

@Composable
private fun LteTable(snapshot: NetworkSnapshot, presentation: LteBandPresentation, hideMarkers: Boolean) {
    // Saved per table and expanded by default, so neighbours show until 收合 is tapped.
    val expanded = rememberSaveable { mutableStateOf(true) }
    val neighbours = snapshot.cells.count { it.role == CellRole.NEIGHBOR }
    // In 頻率+頻位 mode the second and third columns show frequency and position instead of band and
    // EARFCN.
    val byPosition = presentation == LteBandPresentation.FREQUENCY_AND_POSITION
    TableCard {
        TableHeading("LTE", neighbours, expanded)
        TableRow(
            listOf("角色", if (byPosition) "頻率" else "頻段", if (byPosition) "頻位" else "EARFCN", "PCI", "RSRP", "RSRQ", "SINR", "頻寬"),
            Muted,
        )
        // Collapsing hides only neighbour rows; primary and secondary rows always stay.
        snapshot.cells
            .filter { expanded.value || it.role != CellRole.NEIGHBOR }
            .forEach { cell ->
                val position = if (byPosition) {
                    // Outside that mode position is null, and the row falls back to band and
                    // EARFCN.
                    TaiwanLteFrequencyPositions.resolve(snapshot.carrier, cell.bandDisplay, cell.raw.earfcn)
                } else {
                    null
                }
                // The test tag follows the role display, so rows that share a role display also
                // share a tag.
                TableRow(
                    listOf(
                        cell.roleDisplay,
                        position?.frequency ?: cell.bandDisplay,
                        position?.position ?: cell.earfcnDisplay,
                        cell.pciDisplay,
                        cell.rsrpDisplay,
                        cell.rsrqDisplay,
                        cell.snrDisplay,
                        cell.bandwidthMhz(snapshot.carrier),
                    ),
                    color = if (cell.role == CellRole.NEIGHBOR) Muted else Bright,
                    bold = cell.role == CellRole.PRIMARY,
                    modifier = Modifier.testTag("lte_row_${cell.roleDisplay}"),
                    hideMarkers = hideMarkers,
                )
            }
        // Only positive serving bandwidths count, and the CA line appears only when at least two
        // remain.
        val servingBandwidths = snapshot.serviceCellBandwidthsKhz.filter { it > 0 }
        if (servingBandwidths.size > 1) {
            Text(
                "CA 頻寬 ${servingBandwidths.joinToString("+", transform = LteBandwidthMhzFormatter)} MHz",
                color = Muted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun NrTable(rows: List<DisplayNrCell>, isSa: Boolean, hideMarkers: Boolean, onRowClick: (DisplayNrCell) -> Unit) {
    val expanded = rememberSaveable { mutableStateOf(true) }
    val neighbours = rows.count { it.role == NrCellRole.NEIGHBOR }
    TableCard {
        // The title follows the RAT, and the neighbour count drives the expand and collapse texts.
        TableHeading(if (isSa) "5G NR SA" else "5G NR NSA", neighbours, expanded)
        TableRow(listOf("角色", "頻段", "NR-ARFCN", "PCI", "RSRP", "RSRQ", "SINR", "頻寬"), Muted)
        // Role labels are worked out against the full row list, so collapsing neighbours does not
        // change them.
        rows.filter { expanded.value || it.role != NrCellRole.NEIGHBOR }.forEach { cell ->
            TableRow(
                listOf(
                    cell.nrConnectionTableRole(rows, isSa),
                    cell.bandDisplay,
                    cell.nrarfcnDisplay,
                    cell.pciDisplay,
                    cell.ssRsrpDisplay,
                    cell.ssRsrqDisplay,
                    cell.ssSnrDisplay,
                    cell.bandwidthDisplay,
                ),
                color = if (cell.role == NrCellRole.NEIGHBOR) Muted else Bright,
                bold = cell.role == NrCellRole.PRIMARY,
                modifier = Modifier.clickable { onRowClick(cell) },
                hideMarkers = hideMarkers,
            )
        }
    }
}

@Composable
private fun WcdmaTable(snapshot: NetworkSnapshot, privacyMode: StationIdentityPrivacyMode?) {
    // The station line uses the first ACTIVE cell, and appears only when WcdmaStationInfo resolves
    // one.
    val active = snapshot.wcdmaCells.firstOrNull { it.role == WcdmaCellRole.ACTIVE }
    // LAC goes through the TAC masking and RNC through the eNB masking, while CID is printed as
    // is.
    WcdmaStationInfo.from(active)?.let { station ->
        Text(
            "LAC ${privacyMode.tac(station.lac)}　RNC ${privacyMode.enb(station.rnc.toLong())}　CID ${station.cid}",
            color = Bright,
            fontSize = 15.sp,
        )
    }
    // The WCDMA table has no collapse, so every reported cell is listed.
    TableCard {
        Text("WCDMA", color = Bright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        TableRow(listOf("角色", "頻段", "UARFCN", "PSC", "RSCP", "Ec/No", "RSSI", "頻寬"), Muted)
        snapshot.wcdmaCells.forEach { cell ->
            TableRow(
                listOf(
                    cell.role.label,
                    cell.bandDisplay,
                    cell.uarfcnDisplay,
                    cell.pscDisplay,
                    cell.rscpDisplay,
                    cell.ecNoDisplay,
                    cell.rssiDisplay,
                    cell.bandwidthDisplay,
                ),
                color = if (cell.role == WcdmaCellRole.ACTIVE) Bright else Muted,
            )
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Station identity, TA trend, band glyph, SA metrics

/** Remembers the last identity and TA of the shown station, to mark what changed. */
private class StationChangeTracker {
    /**
     * Last seen TAC and eNB pair; null before the first update.
     */
    var lastIdentity: StationIdentitySample? = null
    /**
     * Markers of the latest identity change. They are kept until the identity changes again, so a
     * changed value stays highlighted.
     */
    var changed: Set<StationIdentityChangeMarker> = emptySet()
    /**
     * Last TA reading, together with the eNB it was measured on.
     */
    var lastTimingAdvance: TimingAdvanceSample? = null
    /**
     * Null until two TA readings on the same eNB differ, and reset to null when the eNB changes.
     */
    var trend: TimingAdvanceTrend? = null

    fun update(identity: StationIdentitySample, timingAdvance: Int?) {
        val previous = lastIdentity
        // The first sample sets no markers, and a sample equal to the last leaves the previous
        // markers in place.
        if (previous != null && previous != identity) {
            changed = buildSet {
                if (previous.tac != identity.tac) add(StationIdentityChangeMarker.TAC)
                if (previous.enb != identity.enb) add(StationIdentityChangeMarker.ENB)
            }
        }
        lastIdentity = identity
        val lastTa = lastTimingAdvance
        // A missing TA keeps both the last sample and the trend, so a gap does not reset the
        // arrow.
        if (timingAdvance == null) return
        trend = when {
            // A new eNB clears the trend, because it compares against a reading from another
            // station.
            lastTa == null || lastTa.enb != identity.enb -> null
            // For example, 3 then 5 gives INCREASING, another 5 keeps INCREASING, and then 4 gives
            // DECREASING.
            timingAdvance > lastTa.timingAdvance -> TimingAdvanceTrend.INCREASING
            timingAdvance < lastTa.timingAdvance -> TimingAdvanceTrend.DECREASING
            else -> trend
        }
        lastTimingAdvance = TimingAdvanceSample(identity.enb, timingAdvance)
    }
}

/**
 * The station line. [showRawCellId] (射向+頻率) shows the raw cell ID as Cell; with the LTE [carrier]
 * the unusual digits of the eNB (unless masked) and of the raw cell ID are marked.
 */
@Composable
private fun StationBlock(
    identityLabel: String,
    station: StationInfo,
    privacyMode: StationIdentityPrivacyMode?,
    showRawCellId: Boolean,
    carrier: Carrier? = null,
) {
    // One tracker per StationBlock call site, so the LTE and SA station lines track changes
    // separately.
    val tracker = remember { StationChangeTracker() }
    // remember with these keys runs update during composition once per new TAC, eNB or TA value,
    // not on every recomposition.
    remember(station.tac, station.enb, station.timingAdvance) {
        tracker.update(StationIdentitySample(station.tac, station.enb), station.timingAdvance)
    }
    val changed = tracker.changed
    // Unusual eNB digits are marked only when a carrier is passed and no privacy mode is set.
    val enbMarks = carrier?.takeIf { privacyMode == null && StationSpecialRules.isUnusualEnb(it, station.enb) }
        ?.let { StationSpecialRules.unusualEnbDigitIndexes(it, station.enb) }.orEmpty()
    // Raw cell digits are marked only when a carrier is passed and the raw cell ID is the value
    // shown.
    val cellMarks = carrier?.takeIf { showRawCellId }
        ?.let { StationSpecialRules.unusualRawCellDigitIndexes(it, station.rawCellId, station.cell) }.orEmpty()
    Row(
        Modifier.fillMaxWidth().testTag("towers_station"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        IdentityValue("TAC", privacyMode.tac(station.tac), StationIdentityChangeMarker.TAC in changed)
        IdentityValue(identityLabel, privacyMode.enb(station.enb), StationIdentityChangeMarker.ENB in changed, enbMarks)
        // Cell is never masked and never highlighted as changed.
        IdentityValue("Cell", (if (showRawCellId) station.rawCellId else station.cell).toString(), false, cellMarks)
    }
    // The arrow follows the tracker's trend, and there is no arrow when the trend is null.
    station.taText?.let { taText ->
        val arrow = when (tracker.trend) {
            TimingAdvanceTrend.INCREASING -> " ▲"
            TimingAdvanceTrend.DECREASING -> " ▼"
            null -> ""
        }
        Text(taText + arrow, color = Bright, fontSize = 13.sp)
    }
}

/** A station value, all in the change colour when [changed], else only its [markedDigits]. */
@Composable
private fun IdentityValue(label: String, value: String, changed: Boolean, markedDigits: Set<Int> = emptySet()) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(label, color = Muted, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        // Each marked index colours one character, so the indexes must lie within the value; the
        // changed colour covers the rest of the text.
        Text(
            AnnotatedString(value, markedDigits.map { AnnotatedString.Range(SpanStyle(color = ChangeMarkerColor), it, it + 1) }),
            color = if (changed) ChangeMarkerColor else Bright,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = StatusIndicatorFont,
        )
    }
}

/**
 * Three equal column widths, one each for SS-RSRP, SS-RSRQ and SS-SINR in that order.
 */
private val SaMetricSizes = SaMetricLayout(
    sizes = StationMetricTextSizes(value = 22.sp, label = 11.sp, distance = 12.sp),
    widths = listOf(92.dp, 92.dp, 92.dp),
)

/** The SA primary's SS-RSRP/RSRQ/SINR in large type, with its TA distance under them. */
@Composable
private fun SaMetrics(primary: DisplayNrCell, taText: String?) {
    val sizes = SaMetricSizes.sizes
    Row {
        listOf(
            "SS-RSRP" to primary.ssRsrpDisplay,
            "SS-RSRQ" to primary.ssRsrqDisplay,
            "SS-SINR" to primary.ssSnrDisplay,
        ).forEachIndexed { index, (label, value) ->
            Column(Modifier.width(SaMetricSizes.widths[index]), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, color = Bright, fontSize = sizes.value, fontWeight = FontWeight.Bold)
                Text(label, color = Muted, fontSize = sizes.label)
            }
        }
    }
    // The TA distance appears only when the SA station gave one.
    taText?.let { Text(it, color = Muted, fontSize = sizes.distance) }
}

/**
 * Linear over the RSRP range: −140 gives 0, −92 gives 48/96 = 0.5, and −44 or above gives 1.
 */
private fun rsrpProgress(rsrp: Int): Float =
    ((rsrp - RsrpRange.first).toFloat() / (RsrpRange.last - RsrpRange.first)).coerceIn(0f, 1f)

/**
 * One bar per band of the carrier: serving bands fill by their RSRP in the carrier's colour (the
 * primary band full-strength), the others stay empty. With 訊號亮度 on, a weaker band is dimmer.
 */
@Composable
private fun TowerBandGlyph(snapshot: NetworkSnapshot, signalBrightness: Boolean, subscriptionId: Int?) {
    // Carriers without a band list get no slots, and the glyph is skipped.
    val slots = TaiwanBands.getByCarrier()[snapshot.carrier]
        ?.map { band ->
            // Blocks of one band are told apart by their position (e.g. C2, C5).
            val position = TaiwanLteFrequencyPositions.resolve(snapshot.carrier, band.lteBand, band.earfcns.min()).position
            // A position of "-" means none was resolved, and the band's own label is used instead.
            TowerBandSlot(band.id, if (position == "-") band.label else position, band.earfcns)
        }
        .orEmpty()
    if (slots.isEmpty()) return
    // A fresh history is made when the subscription or the carrier changes.
    val history = remember(subscriptionId, snapshot.carrier) { TowerSignalHistory() }
    // Rebuilt for each new snapshot. The map is cleared first, so it holds only this snapshot's
    // serving cells.
    remember(snapshot) {
        history.byBand.clear()
        snapshot.cells.filter { it.role != CellRole.NEIGHBOR }.forEach { cell ->
            val slot = slots.firstOrNull { cell.raw.earfcn in it.earfcns } ?: return@forEach
            // Cells whose EARFCN matches no slot, whose RSRP is missing or whose RSRP falls
            // outside the range are skipped.
            val rsrp = cell.raw.rsrp?.takeIf { it in RsrpRange } ?: return@forEach
            // Several serving cells on one band keep the strongest RSRP.
            history.byBand[slot.id] = maxOf(rsrp, history.byBand[slot.id] ?: Int.MIN_VALUE)
            // The primary's band is remembered, so the brightness rule below keeps it at full
            // alpha.
            if (cell.role == CellRole.PRIMARY) {
                history.primaryBandId = slot.id
                history.primaryStrength = rsrp
            }
        }
        history.observedAtMillis = System.currentTimeMillis()
    }
    val accent = Color(snapshot.carrier.accent)
    // Bands without a serving reading get an empty, faint bar.
    val bars = slots.map { slot ->
        val rsrp = history.byBand[slot.id]
        if (rsrp == null) {
            SignalBar(Muted.copy(alpha = 0.25f), 0f)
        } else {
            val progress = rsrpProgress(rsrp)
            // With the setting on, progress 0.5 gives alpha 0.35 + 0.65 × 0.5 = 0.675. With the
            // setting off, or for the primary band, alpha is 1.
            val alpha = if (!signalBrightness || slot.id == history.primaryBandId) 1f else 0.35f + 0.65f * progress
            SignalBar(accent.copy(alpha = alpha), progress)
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        slots.forEachIndexed { index, slot ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Canvas(Modifier.size(width = 14.dp, height = 28.dp)) {
                    // A faint full-height track is drawn first, then the fill rises from the
                    // bottom by the bar's progress.
                    drawRect(Muted.copy(alpha = 0.15f))
                    val bar = bars[index]
                    val height = size.height * bar.progress
                    drawRect(bar.color, topLeft = Offset(0f, size.height - height), size = size.copy(height = height))
                }
                // The label is bright only for a band with a serving reading.
                Text(slot.label, color = if (history.byBand[slot.id] != null) Bright else Muted, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// NR band notice and manual profile

/** Once per session (unless turned off for good), tells that the NSA NR band is not reported. */
@Composable
private fun NrNsaBandNotice(unresolved: Boolean) {
    val context = LocalContext.current
    val store = remember { NrNsaBandNoticeStore(context) }
    var visible by remember { mutableStateOf(false) }
    // Keyed on unresolved, so the check runs when the flag changes rather than on every
    // recomposition. Showing needs the flag, no permanent suppression, and a successful claim() on
    // the session.
    LaunchedEffect(unresolved) {
        if (unresolved && !store.isSuppressed() && NrNsaBandNoticeSession.claim()) visible = true
    }
    // visible is local state, so a dismissed notice stays hidden until a new claim succeeds.
    if (!visible) return
    AppAlertDialog(
        onDismissRequest = { visible = false },
        title = { Text("無法判斷 5G NSA 頻段") },
        text = { Text("手機未回報目前 5G NR 的頻段與頻點。可點選 NR 表格中的 P 列手動指定主頻段。") },
        dismissButton = {
            TextButton(onClick = {
                store.setSuppressed(true)
                visible = false
            }) { Text("不再顯示", color = Muted) }
        },
        confirmButton = {
            TextButton(onClick = { visible = false }) { Text("確定", color = DialogActionPurple) }
        },
    )
}

@Composable
private fun ManualNrProfileDialog(carrier: Carrier, onChoose: (TaiwanNrProfile?) -> Unit, onDismiss: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手動指定 5G NR 主頻段") },
        text = {
            Column {
                // Each line shows a zero-padded band number, so band 1 reads N01 and band 78 reads
                // N78; tapping the line passes the profile to onChoose.
                TaiwanNrBands.manualPrimaryProfiles(carrier).forEach { profile ->
                    Text(
                        "N%02d・%d MHz・%d".format(profile.bandNumber, profile.bandwidthMhz, profile.nrarfcn),
                        modifier = Modifier.fillMaxWidth().clickable { onChoose(profile) }.padding(vertical = 10.dp),
                        color = Bright,
                        fontSize = 15.sp,
                    )
                }
                // Passes null, which the caller saves as clearing the manual choice.
                Text(
                    "不指定（自動判斷）",
                    modifier = Modifier.fillMaxWidth().clickable { onChoose(null) }.padding(vertical = 10.dp),
                    color = Muted,
                    fontSize = 15.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = DialogActionPurple) }
        },
    )
}

// ---------------------------------------------------------------------------------------------
// Traffic chart

private val ChartScaleSteps = listOf(1L, 2L, 5L, 10L, 20L, 50L, 100L, 200L, 500L, 1_000L, 2_000L, 5_000L)
    .map { it * 1_000_000L }

/**
 * Whole megabits print without decimals: 10_000_000 reads "10", while 500_000 reads "0.5".
 */
private fun formatMegabits(bitsPerSecond: Long): String =
    if (bitsPerSecond % 1_000_000L == 0L) {
        (bitsPerSecond / 1_000_000L).toString()
    } else {
        String.format(Locale.US, "%.1f", bitsPerSecond / 1_000_000.0)
    }

/**
 * Converts bytes to bits: 1_250_000 B/s gives 10.00 Mbps.
 */
private fun formatRate(bytesPerSecond: Long): String =
    String.format(Locale.US, "%.2f Mbps", bytesPerSecond * 8 / 1_000_000.0)

/** The smallest 1-2-5 step (at least 1 Mbps) that holds the peak, labelled in Mbps. */
private fun networkChartAxis(peakBitsPerSecond: Long): NetworkChartAxis {
    // For a 7 Mbps peak the first step that holds it is 10 Mbps, so the labels read 10 and 5. A
    // zero peak gives the 1 Mbps step with labels 1 and 0.5, and peaks above 5000 Mbps stay on the
    // last step.
    val maximum = ChartScaleSteps.firstOrNull { it >= peakBitsPerSecond } ?: ChartScaleSteps.last()
    return NetworkChartAxis(maximum, formatMegabits(maximum), formatMegabits(maximum / 2), "Mbps")
}

@Composable
private fun NetworkChart(speed: NetworkSpeedUiState) {
    // The peaks are in bytes per second, so they are multiplied by 8 before the axis is chosen;
    // the larger of download and upload sets the scale.
    val axis = networkChartAxis(maxOf(speed.peakDownloadBytesPerSecond, speed.peakUploadBytesPerSecond) * 8)
    TableCard {
        Text("流量（下載 / 上傳）", color = Bright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().height(120.dp)) {
            // The top, middle and unit labels are spread along the chart's height to line up with
            // the three grid lines.
            Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                Text(axis.topLabel, color = Muted, fontSize = 10.sp)
                Text(axis.middleLabel, color = Muted, fontSize = 10.sp)
                Text(axis.unitLabel, color = Muted, fontSize = 10.sp)
            }
            Spacer(Modifier.width(6.dp))
            Canvas(Modifier.weight(1f).fillMaxHeight()) {
                // Grid lines at the top, middle and bottom match the axis maximum, its half and
                // zero.
                listOf(0f, 0.5f, 1f).forEach { fraction ->
                    drawLine(CardBorder, Offset(0f, size.height * fraction), Offset(size.width, size.height * fraction))
                }
                val samples = speed.samples
                // A line needs two points, so with fewer samples only the grid is drawn.
                if (samples.size < 2) return@Canvas
                // Samples are spread evenly across the width: five samples on a 400 px canvas are
                // 100 px apart.
                val stepX = size.width / (samples.size - 1)
                // Maps zero to the bottom and the axis maximum to the top; values above the
                // maximum are clamped to the top edge.
                fun y(bytesPerSecond: Long) =
                    size.height * (1f - (bytesPerSecond * 8f / axis.maximumBitsPerSecond).coerceIn(0f, 1f))
                // Each step draws one download segment and one upload segment between neighbouring
                // samples.
                for (index in 1 until samples.size) {
                    val x0 = stepX * (index - 1)
                    val x1 = stepX * index
                    drawLine(
                        DownloadLineColor,
                        Offset(x0, y(samples[index - 1].downloadBytesPerSecond)),
                        Offset(x1, y(samples[index].downloadBytesPerSecond)),
                        strokeWidth = 3f,
                    )
                    drawLine(
                        UploadLineColor,
                        Offset(x0, y(samples[index - 1].uploadBytesPerSecond)),
                        Offset(x1, y(samples[index].uploadBytesPerSecond)),
                        strokeWidth = 3f,
                    )
                }
            }
        }
        Text(
            "下載 峰值 ${formatRate(speed.peakDownloadBytesPerSecond)}・平均 ${formatRate(speed.averageDownloadBytesPerSecond)}",
            color = DownloadLineColor,
            fontSize = 12.sp,
        )
        Text(
            "上傳 峰值 ${formatRate(speed.peakUploadBytesPerSecond)}・平均 ${formatRate(speed.averageUploadBytesPerSecond)}",
            color = UploadLineColor,
            fontSize = 12.sp,
        )
    }
}
