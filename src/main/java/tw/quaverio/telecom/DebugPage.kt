/*
 * Shows a debug screen that turns on the view model's debug reporting for as long as the page is
 * composed. It also listens for battery broadcasts to show the temperature, and lists build facts
 * above a selectable report. The report comes from the latest snapshot in state, so it appears
 * once a read that includes it has been published. Until then a muted placeholder is shown.
 */
package tw.quaverio.telecom

import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * The DEBUG page: the telephony debug report of the current snapshot, the chipset, the battery
 * temperature and the build. While the page is shown the view model includes the debug report in
 * its reads; leaving the page turns that off again.
 */
@Composable
internal fun DebugPage(viewModel: MainViewModel, appSerial: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    // Because the effect is keyed on viewModel, a change of view model turns reporting off on the
    // old one before turning it on for the new one.
    DisposableEffect(viewModel) {
        viewModel.setDebugReportRequested(true)
        onDispose { viewModel.setDebugReportRequested(false) }
    }
    // ACTION_BATTERY_CHANGED is sticky: registering delivers the last reading at once.
    val batteryTemperature by produceState<Float?>(null, context) {
        val receiver = BatteryTemperatureReceiver(this)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // awaitDispose keeps the registration alive until the page leaves composition, then
        // unregisters the receiver.
        awaitDispose { context.unregisterReceiver(receiver) }
    }
    Column(
        modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("除錯資訊", color = Bright, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        DebugLine("晶片組", "${state.chipset.chipset.name}（${state.chipset.evidence}）")
        // Locale.ROOT keeps a dot as the decimal separator whatever the device language; for
        // example 31.04 is shown as "31.0 °C".
        DebugLine("電池溫度", batteryTemperature?.let { String.format(Locale.ROOT, "%.1f °C", it) } ?: "無法讀取")
        DebugLine("版本", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        DebugLine("建置時間", BuildConfig.APP_BUILD_TIME)
        DebugLine("序號", appSerial)
        HorizontalDivider(color = Color(0xFF293C5C))
        // A null snapshot and a null report both become the empty string, and the empty string
        // selects the muted loading text.
        val report = state.snapshot?.debugReport.orEmpty()
        // SelectionContainer lets the monospace report be selected and copied.
        SelectionContainer {
            Text(
                report.ifEmpty { "正在讀取除錯報告…" },
                color = if (report.isEmpty()) Muted else Bright,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

@Composable
private fun DebugLine(label: String, value: String) {
    Text("$label：$value", color = Bright, fontSize = 14.sp)
}
