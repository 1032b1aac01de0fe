/*
 * Jumps the list straight to the given row without animation, suspending until the jump is
 * applied.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTargetItem(state: LazyListState, targetIndex: Int) {
    state.scrollToItem(targetIndex)
}
