/*
 * Renders the advanced-radio settings screen and a compact LTE band-lock badge, both styled by a
 * shared dark theme and tonal button. Both composables collect AdvancedRadioRepository.state as
 * Compose state, so they recompose whenever the repository emits. Every toggle and button forwards
 * to a repository method. The only local state is the badge's dialog visibility. The screen
 * receives its repository as a parameter, while the badge fetches its own through
 * AdvancedRadioRepository.get with the current context.
 */
package tw.quaverio.telecom

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared text colors; AdvancedMuted also serves as the outline, secondary-text and
 * disabled-content color.
 */
val AdvancedText = Color(0xFFE8EEF9)
val AdvancedMuted = Color(0xFFB0BCD2)
val AdvancedSuccess = Color(0xFF79E2B2)

@Composable
fun AdvancedRadioTheme(content: @Composable () -> Unit) {
    // Only the listed roles are overridden; every other role keeps the darkColorScheme default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = DialogActionPurple,
            onPrimary = Color(0xFF29143D),
            secondary = DialogActionPurple,
            secondaryContainer = Color(0xFF432E5D),
            onSecondaryContainer = AdvancedText,
            background = Color(0xFF070B18),
            onBackground = AdvancedText,
            surface = Color(0xFF182743),
            onSurface = AdvancedText,
            onSurfaceVariant = AdvancedMuted,
            outline = AdvancedMuted
        ),
        content = content
    )
}

@Composable
fun AdvancedActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Colors are fixed values rather than theme roles, so the button looks the same inside or
    // outside AdvancedRadioTheme.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = Color(0xFF432E5D),
            contentColor = DialogActionPurple,
            disabledContainerColor = Color(0xFF27344A),
            disabledContentColor = AdvancedMuted
        )
    ) { androidx.compose.material3.Text(text) }
}

@Composable
fun AdvancedFeaturesScreen(repository: AdvancedRadioRepository, onLteLock: () -> Unit) {
    val state by repository.state.collectAsState()
    AdvancedRadioTheme {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            androidx.compose.material3.Text("進階功能", color = AdvancedText, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            androidx.compose.material3.Text("透過 Shizuku 使用無線偵錯提供的權限，不需要 Root。", color = AdvancedMuted)
            // The switch shows state.enabled rather than a local flag, so it only moves once the
            // repository updates. It is disabled while busy so a second enable or disable cannot
            // start mid-operation.
            AdvancedToggle("使用 Shizuku", state.enabled, !state.busy) { enabled ->
                if (enabled) repository.enableAndOpenManager() else repository.disable()
            }
            // The status line turns green only while connected; otherwise it stays muted.
            androidx.compose.material3.Text(state.status, color = if (state.connected) AdvancedSuccess else AdvancedMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Opening the manager needs only a non-busy state, while reconnecting also
                // requires the feature to be enabled.
                AdvancedActionButton("開啟 Shizuku", repository::openManager, enabled = !state.busy)
                AdvancedActionButton("重新連接", repository::retryConnection, enabled = state.enabled && !state.busy)
            }
            androidx.compose.material3.Text(
                "在 Shizuku 完成配對、啟動服務，並允許「愛蓁電信」後返回。手機重新啟動後通常需要再次啟動 Shizuku。",
                color = AdvancedMuted,
                fontSize = 13.sp
            )
            // Warning shown only when the repository reports read-only access.
            if (state.readOnly) androidx.compose.material3.Text(
                "目前可讀取系統預設 SIM 的原始載波資料；其他 SIM 與 LTE 鎖頻暫不可用。",
                color = Color(0xFFFFC779),
                fontSize = 14.sp
            )
            HorizontalDivider(color = Color(0xFF293C5C))
            // Enabled when connected or when raw mode is already on. Raw mode can therefore be
            // switched off after a disconnect but switched on only while connected.
            AdvancedToggle("允許使用原始 modem 數據", state.rawEnabled, state.connected || state.rawEnabled, repository::setRawEnabled)
            androidx.compose.material3.Text(
                "使用系統經由modem原始回報的LTE/NR載波頻段和訊號資料。若您的手機無法正確顯示載波資料，可以嘗試開啟。啟用後，智慧推測功能將不再介入。",
                color = AdvancedMuted,
                fontSize = 14.sp
            )
            HorizontalDivider(color = Color(0xFF293C5C))
            AdvancedActionButton("LTE 鎖頻／鎖頻點　›", onLteLock, Modifier.fillMaxWidth())
            androidx.compose.material3.Text(
                "依手機支援能力嘗試鎖頻。必須通過設定回讀與實際連線確認，基地台頁面才會顯示鎖頭。",
                color = AdvancedMuted,
                fontSize = 13.sp
            )
            // Shown whenever any lock entry exists for any subscription, verified or not.
            if (state.locks.isNotEmpty()) androidx.compose.material3.Text(
                "有尚未解除的頻段設定。停用 Shizuku 或關閉 App 不會自動解除。",
                color = Color(0xFFFFC779)
            )
        }
    }
}

@Composable
private fun AdvancedToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the remaining width, which pushes the switch to the row's
        // end.
        androidx.compose.material3.Text(label, Modifier.weight(1f), color = AdvancedText, fontWeight = FontWeight.SemiBold)
        Switch(checked = checked, enabled = enabled, onCheckedChange = onChange)
    }
}

@Composable
fun LteLockBadge(subscriptionId: Int?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions.
    val repository = remember { AdvancedRadioRepository.get(context) }
    val state by repository.state.collectAsState()
    // With no entry for this subscription, lock is null and the badge draws nothing.
    val lock = state.locks[subscriptionId]
    var showDetails by remember { mutableStateOf(false) }
    // now is read at composition time, so the 12-second window is re-checked only on
    // recomposition, such as after a state emission. A checkedAt of 1000 is still shown at now
    // 13000 but hidden at 13001. A checkedAt later than now gives a negative difference and is
    // hidden too.
    val now = SystemClock.elapsedRealtime()
    // Only show a verified lock while connected and checked within the last 12 seconds.
    if (lock == null || !lock.verified || !state.connected || now - lock.checkedAt !in 0..12_000) return
    // Bands are sorted and each label carries the EARFCN when present. For example, bands {3, 1}
    // with EARFCN 1850 give "B1 [1850]" and "B3 [1850]".
    val bands = remember(lock.bands, lock.earfcn) { lock.bands.sorted().map { band -> "B$band${lock.earfcn?.let { " [$it]" } ?: ""}" } }
    val accessibilityDescription = remember(bands) { "LTE 鎖定頻段：${bands.joinToString(", ")}" }
    BoxWithConstraints(
        modifier = modifier.semantics(mergeDescendants = false) { contentDescription = accessibilityDescription }
            .clickable(role = Role.Button) { showDetails = true }
            .padding(horizontal = 4.dp, vertical = 8.dp)
    ) {
        // The same 12sp style is used for both measuring and drawing, so the fit check matches
        // what is rendered.
        val textStyle = LocalTextStyle.current.merge(TextStyle(fontSize = 12.sp))
        val measurer = rememberTextMeasurer()
        // maxWidth is in pixels, the same unit as the measurer's reported size.
        val availableWidth = constraints.maxWidth
        // Drop trailing bands until the single-line label fits the available width.
        val bandText = remember(bands, availableWidth, textStyle, measurer) {
            val full = "🔒 " + bands.joinToString(", ")
            // If the full label does not fit, the prefix count goes down from lastIndex, so at
            // least one band is dropped. For bands [B1, B3, B7] it tries "🔒 B1, B3..." and then "🔒
            // B1..." before falling back to "🔒 ...".
            if (measurer.measure(full, textStyle, softWrap = false, maxLines = 1).size.width <= availableWidth) full else {
                (bands.lastIndex downTo 0).asSequence().map { count -> "🔒 " + bands.take(count).joinToString(", ") + "..." }
                    .firstOrNull { measurer.measure(it, textStyle, softWrap = false, maxLines = 1).size.width <= availableWidth } ?: "🔒 ..."
            }
        }
        androidx.compose.material3.Text(
            text = bandText,
            color = AdvancedSuccess,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            style = textStyle
        )
    }
    if (showDetails) {
        // A remembered lambda keeps the same dismiss instance across recompositions for both the
        // dialog and the close button.
        val dismiss = remember { { showDetails = false } }
        AppAlertDialog(
            onDismissRequest = dismiss,
            title = { androidx.compose.material3.Text(if (lock.earfcn == null) "已確認 LTE 鎖頻" else "LTE 主頻點目前符合") },
            text = {
                val primaryBands = lock.bands.sorted().joinToString("、", transform = { "Band $it" })
                val earfcnText = lock.earfcn?.let {
                    "\n主載波（P）EARFCN $it\nCA 次載波（S）可使用其他頻點。"
                } ?: ""
                androidx.compose.material3.Text("$primaryBands$earfcnText\n\n${lock.message}\n確認僅代表最近的設定與連線狀態。")
            },
            dismissButton = { AdvancedActionButton("關閉", onClick = dismiss) },
            confirmButton = {
                AdvancedActionButton(
                    "解除鎖定",
                    onClick = remember(subscriptionId, repository) {
                        { subscriptionId?.let(repository::unlock); showDetails = false }
                    },
                    enabled = !state.busy
                )
            }
        )
    }
}
