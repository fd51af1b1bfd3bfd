package com.syvefen.readerslauncher.ui

import android.content.Context

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

import com.syvefen.readerslauncher.App

import kotlin.math.abs

/** Full-screen horizontal swipe navigation: left goes to the next page (or opens the next side app on the
 *  last page), right goes to the previous page (or opens the previous side app on the first page).
 *  Listens on the Final pass without requiring the down event to be unconsumed. */
internal suspend fun PointerInputScope.homeSwipeGestures(
    swipeThresholdPx: Float,
    tick: () -> Unit,
    app: App,
    context: Context,
    nav: Nav,
) {
    awaitEachGesture {
        // The Final pass sees each event after child handlers, so taps on children are still
        // tracked here.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        val slop = viewConfiguration.touchSlop
        var preConsumed = false
        var dragging = false
        var evt = awaitPointerEvent(PointerEventPass.Final)
        while (true) {
            // If the pointer is missing from an event, the gesture ends without navigating.
            val change = evt.changes.firstOrNull { it.id == down.id } ?: break
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            // Track source pre-consumption before decisions that may consume this final-pass event.
            if (!dragging && change.isConsumed) preConsumed = true
            // A drag needs more than touch slop horizontally and over twice the vertical motion.
            // For example, dx=30 with dy=14 qualifies, but dy=16 does not. Once a child has
            // consumed an event, the gesture can never become a drag.
            if (!preConsumed && !dragging &&
                abs(dx) > slop && abs(dx) > 2 * abs(dy)
            ) {
                dragging = true
            }
            if (dragging) change.consume()
            if (!change.pressed) {
                // Navigation is decided only on release, using the total distance from the down
                // position.
                if (dragging && abs(dx) > swipeThresholdPx) {
                    tick()
                    val page = app.store.currentPage.value
                    val pages = app.store.state.value.pageCount
                    if (dx > 0f) { // swipe right -> previous page, then previous side app.
                        if (page > 0) app.store.setPage(page - 1) else openSide(context, app, nav, 0)
                    } else { // swipe left -> next page, then next side app.
                        if (page < pages - 1) app.store.setPage(page + 1) else openSide(context, app, nav, 1)
                    }
                }
                break
            }
            evt = awaitPointerEvent(PointerEventPass.Final)
        }
    }
}
