/*
 * Captures one sample right away, then repeats after each sampling interval until the scope is
 * cancelled, rereading the interval on every pass.
 */
package tw.quaverio.telecom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tw.quaverio.telecom.MapLocationRecorder.captureCurrentSample
import tw.quaverio.telecom.MapLocationRecorder.samplingIntervalMillis

internal suspend fun CoroutineScope.sampleLoop() {
    while (isActive) {
        captureCurrentSample()
        delay(samplingIntervalMillis)
    }
}
