/*
 * Drives the long-press drag of one tower action tile through shared Compose state. Each drag step
 * adds to the running offsets and passes the horizontal total to reorderCurrentGroup. On release,
 * a large enough vertical offset calls moveToArea. Then the preview order and hidden set are
 * reported through onConfigurationChanged. A cancel instead copies the saved order and hidden set
 * back into the preview. Both the release and cancel paths clear draggingAction and zero both
 * offsets, so the next drag starts from zero.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The current* values are only read and the preview* values are written. Whether the action counts
 * as hidden is re-read from currentPreviewHiddenActions on each event, so the check uses the
 * latest hidden set.
 */
internal class TowerActionDragHandler(
    private val action: TowerActionId,
    private val draggingAction: MutableState<TowerActionId?>,
    private val dragOffsetX: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>,
    private val verticalDropThreshold: Float,
    private val onConfigurationChanged: (List<TowerActionId>, Set<TowerActionId>) -> Unit,
    private val currentPreviewHiddenActions: State<Set<TowerActionId>>,
    private val currentPreviewOrder: State<List<TowerActionId>>,
    private val previewHiddenActions: MutableState<Set<TowerActionId>>,
    private val previewOrder: MutableState<List<TowerActionId>>,
    private val savedOrder: State<List<TowerActionId>>,
    private val savedHiddenActions: State<Set<TowerActionId>>,
    private val slotWidth: Float,
) : PointerInputEventHandler {
    /**
     * Dragging begins only after a long press. The offsets are zeroed at that start, so they
     * measure movement from the press point.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingAction.value = action
                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
            },
            onDragEnd = {
                // A vertical drag past the threshold moves the action between the visible and hidden areas.
                val isPanelDrag = action in currentPreviewHiddenActions.value
                if (!isPanelDrag && dragOffsetY.value >= verticalDropThreshold) {
                    // With a threshold of 80, a visible action released at dragOffsetY 95 comes
                    // here with toOptional = true. At 60 neither branch runs, and only the reorder
                    // result is reported.
                    moveToArea(currentPreviewOrder, currentPreviewHiddenActions, previewHiddenActions, previewOrder, dragOffsetX, dragOffsetY, action, toOptional = true)
                } else if (isPanelDrag && dragOffsetY.value <= -verticalDropThreshold) {
                    // A hidden action must go up by at least the threshold, so with 80 it needs
                    // dragOffsetY of -80 or less.
                    moveToArea(currentPreviewOrder, currentPreviewHiddenActions, previewHiddenActions, previewOrder, dragOffsetX, dragOffsetY, action, toOptional = false)
                }
                onConfigurationChanged(previewOrder.value, previewHiddenActions.value)
                draggingAction.value = null
                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
            },
            onDragCancel = {
                previewOrder.value = savedOrder.value
                previewHiddenActions.value = savedHiddenActions.value
                draggingAction.value = null
                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffsetX.value += dragAmount.x
                dragOffsetY.value += dragAmount.y
                val isPanelDrag = action in currentPreviewHiddenActions.value
                reorderCurrentGroup(slotWidth, currentPreviewOrder, currentPreviewHiddenActions, previewOrder, dragOffsetX, action, isPanelDrag, dragOffsetX.value)
            },
        )
    }
}
