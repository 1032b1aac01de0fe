package tw.quaverio.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.ProduceStateScope

/**
 * Each broadcast overwrites the produced temperature value.
 */
private class BatteryTemperatureReceiver(
    private val produceState: ProduceStateScope<Float?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent publishes null, replacing any earlier reading.
        produceState.value = intent?.temperatureCelsiusOrNull()
    }
}
