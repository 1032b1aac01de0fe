package tw.quaverio.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

import androidx.compose.runtime.ProduceStateScope

/**
 * Each broadcast overwrites the produced temperature value.
 */
internal class BatteryTemperatureReceiver(
    private val produceState: ProduceStateScope<Float?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent publishes null, replacing any earlier reading.
        produceState.value = intent?.temperatureCelsiusOrNull()
    }
}

/**
 * The battery temperature in °C. BatteryManager.EXTRA_TEMPERATURE carries tenths of a degree, so
 * 315 gives 31.5; null when the broadcast has no temperature extra.
 */
internal fun Intent.temperatureCelsiusOrNull(): Float? =
    if (hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
        getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
    } else {
        null
    }
