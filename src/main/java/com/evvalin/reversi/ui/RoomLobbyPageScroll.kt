/*
 * Suspends the calling coroutine while the pager animates to the requested page.
 */
package com.evvalin.reversi.ui

import androidx.compose.foundation.pager.PagerState

// 房间大厅详情 Tab 点击后，把分页动画滚动到对应页。
internal suspend fun animateTabToPage(
    pagerState: PagerState,
    index: Int
) {
    // This returns once the animation finishes or the coroutine is cancelled.
    pagerState.animateScrollToPage(index)
}
