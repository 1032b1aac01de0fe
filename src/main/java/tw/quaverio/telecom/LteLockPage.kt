/*
 * Drives the LTE lock screen from the state of the shared AdvancedRadioRepository. The phone's
 * band list and the SIM's carrier plan are looked up once and remembered. The selected tab
 * switches between a checklist of plan blocks and a free EARFCN field, and both paths end in
 * repository.applyLock with the SIM and homePlmn. The page keeps only local input state (tab,
 * selected blocks, EARFCN text). Lock results, status, busy flag and messages come back through
 * the repository's state flow, and the same repository unlocks the SIM.
 */
package tw.quaverio.telecom

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The LTE_LOCK page: lock the SIM [subscriptionId] to whole bands of its carrier's plan (the plan of
 * [homePlmn]) or to one downlink EARFCN, and unlock it. The repository refuses what it cannot do
 * (no Shizuku connection, read-only mode, bands the phone is not known to support); its status,
 * operation message and the SIM's lock state are shown as they are.
 */
@Composable
internal fun LteLockPage(subscriptionId: Int?, homePlmn: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered without keys, so the repository is fetched once per entry into composition.
    val repository = remember { AdvancedRadioRepository.get(context) }
    val state by repository.state.collectAsState()
    // The same catalogue lookup the repository checks a lock against.
    val supportedBands = remember {
        // Build.SKU exists only from Android S (API 31), so older phones look up by maker and
        // model with a null SKU.
        LteDeviceBandCatalog.bands(
            Build.MANUFACTURER,
            Build.MODEL,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SKU else null,
        )
    }
    // Null when homePlmn is null or has no plan. The band tab then shows only a notice and no
    // checklist.
    val plan = remember(homePlmn) { TaiwanLteLockPlans.forSimPlmn(homePlmn) }
    // rememberSaveable keeps the tab and the EARFCN text across configuration changes.
    var tab by rememberSaveable { mutableStateOf(LteAdvancedTab.BANDS) }
    // EARFCNs of the selected blocks; the plan closes the selection over whole bands.
    var selected by remember(plan) { mutableStateOf(emptySet<Int>()) }
    var earfcnInput by rememberSaveable { mutableStateOf("") }
    // With no SIM, or no entry for this SIM, an empty LteLockState fills the lock line below.
    val lock = subscriptionId?.let { state.locks[it] } ?: LteLockState()
    // Every action button also requires a SIM, and all of them are disabled while the repository
    // is busy.
    val canOperate = subscriptionId != null && !state.busy
    AdvancedRadioTheme {
        Column(
            modifier
                .fillMaxSize()
                .background(AppBackground)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("LTE 鎖頻／鎖頻點", color = AdvancedText, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text(state.status, color = if (state.connected) AdvancedSuccess else AdvancedMuted)
            Text(
                buildString {
                    // The bands are sorted before joining, so {28, 3} shows as "Band 3、Band 28".
                    if (lock.bands.isNotEmpty()) append(lock.bands.sorted().joinToString("、") { "Band $it" })
                    lock.earfcn?.let { append("　EARFCN $it") }
                    // The newline is added only when a band or EARFCN was written, so a bare
                    // message starts on the first line.
                    if (isNotEmpty()) append("\n")
                    append(lock.message)
                },
                color = if (lock.verified) AdvancedSuccess else AdvancedText
            )
            if (subscriptionId == null) Text("目前沒有可鎖頻的 SIM", color = Color(0xFFFFC779))
            // tab.ordinal is used as the tab index, so the order of LteAdvancedTab.entries must
            // match the order of the tabs drawn below.
            TabRow(selectedTabIndex = tab.ordinal, containerColor = AppBackground) {
                LteAdvancedTab.entries.forEach { entry ->
                    Tab(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        text = { Text(if (entry == LteAdvancedTab.BANDS) "鎖定頻段" else "鎖定頻點") }
                    )
                }
            }
            when (tab) {
                LteAdvancedTab.BANDS -> if (plan == null) {
                    Text("此 SIM 的電信業者沒有鎖頻頻段表", color = AdvancedMuted)
                } else {
                    // Only the checked marks use the normalized set. toggle, invert and target get
                    // the raw selection, and the plan does its own closing.
                    val normalized = plan.normalize(selected)
                    Text(plan.carrier.displayName, color = AdvancedText, fontWeight = FontWeight.SemiBold)
                    plan.blocks.forEach { block ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = block.earfcn in normalized,
                                    role = Role.Checkbox,
                                    onValueChange = { selected = plan.toggle(selected, block.earfcn) }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null so only the row's toggleable reacts to taps,
                            // giving one touch target per block.
                            Checkbox(checked = block.earfcn in normalized, onCheckedChange = null)
                            Text(block.frequency, Modifier.weight(1f), color = AdvancedText)
                            Text(block.bandLabel, Modifier.weight(1f), color = AdvancedText)
                            Text(block.channelLabel, Modifier.weight(1.4f), color = AdvancedText)
                            Text("${block.bandwidthMhz} MHz", Modifier.weight(1f), color = AdvancedMuted)
                        }
                    }
                    // Null when the selection gives no lockable target, which disables the apply
                    // button.
                    val target = plan.target(selected)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        FilledTonalButton(onClick = { selected = plan.invert(selected) }) {
                            InvertSelectionLabel(this)
                        }
                        // onClick checks subscriptionId and target for null again because the
                        // lambda captures them as nullable values.
                        AdvancedActionButton(
                            "套用鎖頻",
                            onClick = { if (subscriptionId != null && target != null) repository.applyLock(subscriptionId, target.bands, homePlmn = homePlmn) },
                            enabled = canOperate && target != null
                        )
                    }
                }
                LteAdvancedTab.EARFCN -> {
                    // Null for blank, unparsable or unsupported input. Both the preview text and
                    // the apply button depend on this one value.
                    val target = lteEarfcnTarget(earfcnInput, supportedBands.toSet())
                    OutlinedTextField(
                        value = earfcnInput,
                        onValueChange = { earfcnInput = it },
                        label = { Text("LTE 下行 EARFCN") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        when {
                            // Shows the band or bands the EARFCN falls in, together with the
                            // EARFCN itself.
                            target != null -> "Band ${target.bands.joinToString()}　EARFCN ${target.earfcn}"
                            earfcnInput.isBlank() -> "輸入主載波要使用的下行 EARFCN"
                            else -> "請輸入一個有效且手機支援的 LTE 下行 EARFCN"
                        },
                        color = if (target != null) AdvancedText else AdvancedMuted
                    )
                    // Unlike the band tab, this call passes target.earfcn so the repository locks
                    // to that single channel.
                    AdvancedActionButton(
                        "套用鎖頻點",
                        onClick = { if (subscriptionId != null && target != null) repository.applyLock(subscriptionId, target.bands, target.earfcn, homePlmn) },
                        enabled = canOperate && target != null
                    )
                }
            }
            // With a null SIM, the let skips the unlock call.
            AdvancedActionButton("解除鎖定", onClick = { subscriptionId?.let(repository::unlock) }, Modifier.fillMaxWidth(), enabled = canOperate)
            if (state.busy) Text("處理中…", color = AdvancedMuted)
            // operationMessage stays on screen until the repository sets it to null.
            state.operationMessage?.let { Text(it, color = Color(0xFFFFC779)) }
            HorizontalDivider(color = Color(0xFF293C5C))
            // An empty catalogue result means no band is known to be supported, so the EARFCN
            // target can never be built and locking cannot start.
            Text(
                if (supportedBands.isEmpty()) "此手機型號尚無已確認的 LTE 頻段資料，無法鎖頻。"
                else "本機支援 LTE 頻段：${supportedBands.joinToString(", ") { "B$it" }}",
                color = AdvancedMuted,
                fontSize = 13.sp
            )
            Text("頻段配置來源：${TaiwanLteLockPlans.SOURCE}", color = AdvancedMuted, fontSize = 12.sp)
            // The phone band source is shown only when the catalogue returned bands, and only for
            // makers deviceBandSource recognises.
            if (supportedBands.isNotEmpty()) deviceBandSource()?.let { Text("手機頻段來源：$it", color = AdvancedMuted, fontSize = 12.sp) }
        }
    }
}

/** The specification page behind the catalogue entry of this phone's maker, if it has one. */
private fun deviceBandSource(): String? = when {
    // The maker name is compared without regard to case. Only three makers map to a source
    // constant, and any other maker gives null.
    Build.MANUFACTURER.equals("google", ignoreCase = true) -> LteDeviceBandCatalog.GOOGLE_SOURCE
    Build.MANUFACTURER.equals("samsung", ignoreCase = true) -> LteDeviceBandCatalog.SAMSUNG_SOURCE
    Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> LteDeviceBandCatalog.XIAOMI_SOURCE
    else -> null
}
