/*
 * Animates the welcome pager to the given page, suspending until it finishes.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToWelcomePage(index: Int) {
    animateScrollToPage(index)
}
