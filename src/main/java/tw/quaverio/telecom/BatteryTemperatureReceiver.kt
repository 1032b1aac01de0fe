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
 * The battery temperature in °C: [BatteryManager.EXTRA_TEMPERATURE] is in tenths of a degree. Null
 * when the intent carries no temperature.
 */
internal fun Intent.temperatureCelsiusOrNull(): Float? =
    if (hasExtra(BatteryManager.EXTRA_TEMPERATURE)) getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f else null
