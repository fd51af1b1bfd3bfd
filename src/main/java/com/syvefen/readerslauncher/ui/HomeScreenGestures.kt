/*
 * Watches only the first pointer of each gesture on the Initial pass, so it sees events before
 * descendant handlers do. It remembers the last spot where the pointer moved more than stillPx,
 * polls on a 120 ms timeout to catch a hold, and on release compares total travel with the
 * threshold.
 */
package com.syvefen.readerslauncher.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.syvefen.readerslauncher.data.Settings
import kotlin.math.abs

// A quick vertical swipe opens the drawer (up) or notifications (down);
// swiping up and holding still opens recents.
internal suspend fun PointerInputScope.homeScreenGestures(
    swipeThresholdPx: Float,
    tick: () -> Unit,
    context: Context,
    stillPx: Float,
    nav: Nav,
    settings: State<Settings>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var lastY = down.position.y
        var lastMoveAt = down.uptimeMillis
        var opened = false
        val startY = lastY

        while (true) {
            // A null result means 120 ms passed with no event, so a held swipe is only checked
            // during such pauses.
            val ev = withTimeoutOrNull(120) { awaitPointerEvent(PointerEventPass.Initial) }
            if (ev == null) {
                if (!opened) {
                    val held = SystemClock.uptimeMillis() - lastMoveAt
                    // With a 100 px threshold, the pointer must sit over 60 px above its start and
                    // stay still for more than 350 ms.
                    if (startY - lastY > swipeThresholdPx * 0.6f && held > 350) {
                        opened = true
                        tick()
                        openRecents(nav)
                    }
                }
                continue
            }
            // If the first pointer's change is missing, the gesture ends with no action.
            val change = ev.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            if (!change.pressed) {
                val dy = change.position.y - startY
                if (!opened) {
                    when {
                        dy < -swipeThresholdPx -> openDrawer(nav)
                        dy > swipeThresholdPx && settings.value.swipeDownNotifications -> expandNotifications(context)
                    }
                }
                break
            }
            val py = change.position.y
            if (abs(py - lastY) > stillPx) {
                lastY = py
                lastMoveAt = change.uptimeMillis
            }
            // After recents opens, consuming each later move keeps children from reacting to the
            // rest of the gesture.
            if (opened) change.consume()
        }
    }
}
