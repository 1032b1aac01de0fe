/*
 * Drags the list by its scroll bar. Drag start records the first visible row, clears the
 * accumulated drag and reports a user scroll. Each later step adds the vertical movement to the
 * total, converts that total to a fraction of the track height, and jumps that fraction of
 * totalItems away from the recorded row.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class LazyColumnScrollBarDragHandler(
    private val state: LazyListState,
    private val onUserScroll: () -> Unit,
    private val dragStartIndex: MutableState<Int>,
    private val accumulatedDragPx: MutableState<Float>,
    private val totalItems: Int,
    private val scope: CoroutineScope,
    private val trackHeightPx: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: a 500 px track, 200 items, start row 40 and 125 px of downward drag give 40 +
        // 0.25 * 200 = 90. The target is clamped to 0..totalItems-1, and steps are skipped until
        // the track height is positive.
        detectDragGestures(
            onDragStart = {
                dragStartIndex.value = state.firstVisibleItemIndex
                accumulatedDragPx.value = 0f
                onUserScroll()
            },
            onDrag = { change, offset ->
                if (trackHeightPx.value <= 0) return@detectDragGestures
                change.consume()
                accumulatedDragPx.value = accumulatedDragPx.value + offset.y
                val fraction = accumulatedDragPx.value / trackHeightPx.value
                val target = (dragStartIndex.value + fraction * totalItems)
                    .roundToInt().coerceIn(0, totalItems - 1)
                scope.launch { scrollToTargetItem(state, target) }
            },
        )
    }
}
