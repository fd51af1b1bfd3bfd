package com.syvefen.readerslauncher.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch

/**
 * Lets the user re-order WITHOUT a drag handle: a LONG-PRESS (hold and move —
 * the haptic tick fires when it engages) lifts the row, and PULLING IT UP OR
 * DOWN MOVES IT directly. A TAP on an item triggers [onTap] instead. These are
 * custom gestures on ONE scrollable LazyColumn. Movement is done by SWAPPING with
 * the neighbouring row whenever the lifted row's centre crosses it; the reorder is
 * committed ONCE, on release.
 */
@Composable
fun <T> ReorderableList(
    items: List<T>,
    key: (T) -> Any,
    label: (T) -> String,
    onReorder: (List<T>) -> Unit,
    onTap: ((T) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val tick = rememberTick()
    val c = LocalColors.current
    // -1 means no row is lifted.
    var dragIdx by remember { mutableIntStateOf(-1) }   // INDEX of the lifted row (tracked as it swaps)
    var dragY by remember { mutableFloatStateOf(0f) }   // visual offset of the lifted row from its slot
    // Working order shown while dragging; re-synced from [items] whenever no drag is active.
    var order by remember { mutableStateOf(items) }
    // Reference check, so a new list instance from the caller replaces the working order, but only
    // between drags; mid-drag updates are ignored until release.
    if (dragIdx < 0 && order !== items) order = items
    // The gesture below keeps the list of its first touch; it compares with the list as it is now.
    val latest by rememberUpdatedState(items)

    val dragging = dragIdx >= 0

    LazyColumn(
        state = listState,
        userScrollEnabled = !dragging,       // own the whole touch while lifted; ordinary scroll otherwise
        contentPadding = PaddingValues(bottom = 24.dp),
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                // Read the finger on the Initial pass, ahead of the list's own scroll handling.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Deadline = DOWN time + the platform long-press timeout, so a hold engages
                // even if the finger stays completely still.
                val slop = viewConfiguration.touchSlop
                // A down at 1000 ms with a 400 ms timeout gives a deadline of 1400 ms.
                val deadline = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis

                // Phase 1 — wait for the long-press to mature; the remaining window shrinks
                // with uptime, so the null-timeout ends the wait at the deadline. A move
                // beyond touch-SLOP returns WITHOUT consuming, so the LazyColumn keeps its
                // normal swipe-to-scroll. Moves are checked against the DOWN position.
                while (true) {
                    val window = deadline - SystemClock.uptimeMillis()
                    if (window <= 0L) break // deadline reached → engage
                    // Null at the timeout means the hold matured without a disqualifying move.
                    val ev = withTimeoutOrNull(window) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    } ?: break // deadline reached → engage
                    // Track only the pointer that went down first.
                    val mv = ev.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    // Returning without consuming leaves the gesture to the list scroll and the
                    // row tap.
                    if (!mv.pressed || mv.isConsumed) return@awaitEachGesture // lifted or claimed elsewhere
                    if ((mv.position - down.position).getDistance() > slop) return@awaitEachGesture
                }

                // Engage: hit-test the down position against the visible rows;
                // no row under the finger = no drag.
                dragIdx = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { down.position.y.toInt() in it.offset..(it.offset + it.size) }
                    ?.index
                    ?: return@awaitEachGesture
                dragY = 0f
                tick()
                // Deltas are measured between consecutive events, not from the down point.
                var lastY = down.position.y

                // Also the Initial pass, so moves arrive before the list can consume them.
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    val change = ev.changes.firstOrNull { it.id == down.id } ?: break
                    // Consumed on the Initial pass so the list and the row's tap handler treat the
                    // gesture as taken.
                    change.consume()
                    if (!change.pressed) break // finger lifted

                    // Move the row by the finger's vertical delta since the last event.
                    val preDelta = change.position.y - lastY
                    lastY = change.position.y
                    dragY += preDelta

                    val visible = listState.layoutInfo.visibleItemsInfo
                    val cur = visible.firstOrNull { it.index == dragIdx }
                    // Only act while the laid-out row at dragIdx is the row being held.
                    if (cur != null && cur.key == key(order[dragIdx])) {
                        // Centre of the lifted row as drawn; offset 200, size 60 and dragY -40
                        // give 190.
                        val cy = cur.offset + cur.size / 2f + dragY
                        fun middle(info: LazyListItemInfo): Float = info.offset + info.size / 2f

                        // Upward takes the topmost visible row whose middle the centre has passed,
                        // downward the bottommost, so a fast pull can jump several rows in one
                        // swap.
                        val swapTo = visible.firstOrNull { it.index < dragIdx && cy < middle(it) }
                            ?: visible.lastOrNull { it.index > dragIdx && it.index < order.size && cy > middle(it) }

                        if (swapTo != null) {
                            // Remove then insert: with [A,B,C,D], dragIdx 3 and target 1, the
                            // result is [A,D,B,C].
                            val moved = order.toMutableList().apply { add(swapTo.index, removeAt(dragIdx)) }
                            val top = listState.firstVisibleItemIndex
                            val lo = minOf(swapTo.index, dragIdx)
                            val hi = maxOf(swapTo.index, dragIdx)
                            // When the first visible row is inside the moved range, pin the scroll
                            // to its index and offset so the viewport does not follow that row's
                            // key to its new slot.
                            if (top in lo..hi && lo <= top) {
                                listState.requestScrollToItem(top, listState.firstVisibleItemScrollOffset)
                            }
                            order = moved
                            // Relocation compensation, computed from the rows' measured
                            // geometry, so the row stays under the finger through the swap.
                            val compensation = if (swapTo.index < dragIdx) {
                                // Moving up: target lands at the old top slot (cur's top).
                                (cur.offset) - swapTo.offset
                            } else {
                                // Moving down: target lands at the old bottom slot.
                                (cur.offset + cur.size) - (swapTo.offset + swapTo.size)
                            }
                            // Moving up with cur.offset 300 and swapTo.offset 180 adds 120: dragY
                            // -130 becomes -10, and the row stays drawn at 170 in its new slot.
                            dragY += compensation
                            dragIdx = swapTo.index
                        }

                        // Auto-scroll within the edge bands; shifting dragY by the scroll
                        // step keeps the row under the finger.
                        val start = listState.layoutInfo.viewportStartOffset
                        val end = listState.layoutInfo.viewportEndOffset
                        // Edge band inside the viewport in which the lifted row triggers
                        // auto-scroll.
                        val band = 96.dp.toPx()
                        val rowTop = cur.offset + dragY
                        val rowBot = rowTop + cur.size
                        val speed = 18f
                        when {
                            rowTop < start + band && listState.canScrollBackward -> {
                                // One 18 px step per pointer event, so auto-scroll only advances
                                // while moves keep arriving.
                                scope.launch { listState.scrollBy(-speed) }; dragY += speed
                            }
                            rowBot > end - band && listState.canScrollForward -> {
                                scope.launch { listState.scrollBy(speed) }; dragY -= speed
                            }
                        }
                    }
                }

                // Commit once, on release or when the tracked pointer disappears, and only if the
                // order differs in content from [items].
                if (dragIdx >= 0 && order != latest) onReorder(order)
                // Setting -1 lets the next composition re-sync order from [items].
                dragIdx = -1
                dragY = 0f
            }
        },
    ) {
        // Stable keys keep each row's identity across swaps; the index decides which row is
        // lifted.
        itemsIndexed(order, key = { _, it -> key(it) }) { index, item ->
            val isDragged = index == dragIdx
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(if (isDragged) 1f else 0f)
                    // The lifted row follows the finger via translationY.
                    .graphicsLayer { translationY = if (isDragged) dragY else 0f }
                    .background(if (isDragged) c.fg else c.bg)
                    .then(if (onTap != null) Modifier.noRippleClickable { onTap(item) } else Modifier)
                    .padding(horizontal = rowPadH, vertical = rowPadV),
                contentAlignment = Alignment.TopStart,
            ) {
                T(
                    text = label(item),
                    color = if (isDragged) c.bg else c.fg,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 1,
                )
            }
        }
    }
}
