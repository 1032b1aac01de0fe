/*
 * Copies each predictive back event's progress into Compose state for the UI.
 */
package tw.quaverio.telecom

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PredictiveBackProgressCollector(
    private val predictiveBackProgress: MutableState<Float>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Overwrites, keeping only the latest progress.
        predictiveBackProgress.value = value.progress
    }
}
