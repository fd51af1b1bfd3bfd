package com.syvefen.readerslauncher.widgets

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.Page
import com.syvefen.readerslauncher.ui.ScreenTitle
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.TextRow
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// --- Reader's Mindful Tool bridge. One tile shows one or both capacities (interval / period);
// the play/stop box toggles, tapping the tile while idle opens a duration picker. Long-press →
// Mindful setup (mode = both/interval/period). With "both", dragging the tile horizontally
// flips the face.

/** Hour:minute of a wall-clock millis. */
private fun clock(millis: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
}

/** Remaining as mm:ss, or h:mm:ss from an hour up (a long period). */
private fun countdown(at: Long, now: Long): String {
    // Rounds up to whole seconds, so 1 ms left shows 00:01 and 00:00 appears only once due. A past
    // target clamps to zero rather than going negative. Example: 3,725,000 ms gives 3725 s, shown
    // as "1:02:05".
    val s = ((at - now).coerceAtLeast(0L) + 999) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}

@Composable
fun MindfulTileView(tile: MindfulTile, app: App, onLongPress: () -> Unit, onMinutes: (mode: String) -> Unit) {
    val ctx = LocalContext.current
    val c = LocalColors.current
    val t = LocalTypo.current
    val tick = rememberTick()
    val installed = ReadersMindful.isInstalled(ctx)
    val generation = rememberProviderGeneration(ReadersMindful.URI)

    // Forced re-query after a start/stop; otherwise states refresh off the DB generation.
    val force = remember { mutableIntStateOf(0) }
    // Starts as null, so until the first query returns, nothing counts as running and no st!!
    // below is reached. It re-runs on the IO dispatcher whenever the generation or force changes.
    val st by produceState<ReadersMindful.State?>(null, generation, force.intValue) {
        value = withContext(Dispatchers.IO) { ReadersMindful.state(ctx) }
    }
    // Shared wall clock, only while something runs (free when idle).
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val anyRunning = st?.intervalRunning == true || st?.periodRunning == true
    LaunchedEffect(anyRunning) {
        // anyRunning is a fixed value inside this effect, so the loop only ends when a key change
        // cancels it. The delay lines up with the next whole second: at 300 ms past, it waits 700
        // ms, so the countdown changes on second boundaries.
        while (anyRunning) { now.longValue = System.currentTimeMillis(); delay(1_000 - now.longValue % 1_000) }
        // This is reached only when the effect starts idle, and it refreshes the clock once after
        // a run stops.
        now.longValue = System.currentTimeMillis()
    }
    // Slow poll (5s) so a run started/stopped elsewhere reflects even without our own toggles
    // bumping `force`.
    LaunchedEffect(anyRunning) {
        // Each bump changes a produceState key and forces a fresh query. Nothing polls while idle.
        while (anyRunning) { delay(5_000); force.intValue++ }
    }

    // Which face the "both" tile shows; user swipes to flip it.
    val which = remember(tile.id) { mutableIntStateOf(if (tile.mode == "period") 1 else 0) }
    // Single-mode tiles pin the face on every recomposition. The remembered value is keyed on
    // tile.id only, so a face left over from "both" cannot outlive a mode change.
    if (tile.mode == "interval") which.intValue = 0
    else if (tile.mode == "period") which.intValue = 1
    val showInterval = which.intValue == 0

    val running = if (showInterval) st?.intervalRunning == true else st?.periodRunning == true
    // The st!! is sound because running is only true when st is non-null. While running, the
    // minutes come from the live run, otherwise from the tile's settings.
    val min = if (showInterval) (if (running) st!!.intervalMin else tile.intervalMin)
        else (if (running) st!!.periodMin else tile.durationMin)
    val title = stringResource(
        if (showInterval) R.string.mindful_interval_title else R.string.mindful_period_title, min)
    val line2 = when {
        // Plain label until the app is installed — the countdown is meaningless then.
        !installed -> "Reader's Mindful Tool"
        showInterval && running -> {
            val base = stringResource(R.string.mindful_next, clock(st!!.nextBellAt), countdown(st!!.nextBellAt, now.longValue))
            if (st!!.rang > 0) base + " · " + stringResource(R.string.mindful_rung, st!!.rang) else base
        }
        !showInterval && running ->
            stringResource(R.string.mindful_until, clock(st!!.periodEndsAt), countdown(st!!.periodEndsAt, now.longValue))
        else -> stringResource(R.string.widget_mindful) +
            if (tile.mode == "both") " · " + stringResource(R.string.mindful_swipe) else ""
    }

    val src = remember { MutableInteractionSource() }
    // tile.mode keys the gesture: "both" enables drag-to-flip, other modes leave it a no-op.
    Row(
        modifier = Modifier.fillMaxWidth().height(widgetTwoLineHeight())
            .pointerInput(tile.mode) {
                var dx = 0f
                // The block restarts when tile.mode changes, which turns dragging on or off. A drag
                // flips the face only if its net distance passes 60 dp, and 1 - x toggles between
                // 0 and 1.
                if (tile.mode == "both") detectHorizontalDragGestures(
                    onDragStart = { dx = 0f },
                    onDragEnd = { if (abs(dx) > 60.dp.toPx()) { which.intValue = 1 - which.intValue; tick() } },
                    onHorizontalDrag = { change, amount -> dx += amount; change.consume() },
                )
            }
            // Tap: the duration picker when idle, else open Mindful. Long-press: setup.
            .combinedClickable(interactionSource = src, indication = null,
                onLongClick = onLongPress,
                onClick = {
                    if (!installed || running) ReadersMindful.open(ctx) else onMinutes(if (showInterval) "interval" else "period")
                })
            .padding(horizontal = rowPadH, vertical = rowPadV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            T(if (installed) title else stringResource(R.string.mindful_not_installed),
                color = if (installed) c.fg else c.dim, maxLines = 1)
            Small(line2, maxLines = 1)

            // The period as a hard horizontal-bar timer — a rule that fills left→right as the
            // session runs (interval mode has no fixed end → no bar).
            if (!showInterval && running) {
                // Example: started 15 min ago with periodMin 30 gives 900000 / 1800000 = 0.5, a
                // half-filled bar. The clamp keeps an overrun within the track.
                val elapsed = (now.longValue - st!!.periodStartedAt).toFloat()
                val total = st!!.periodMin * 60_000f
                val frac = (elapsed / total).coerceIn(0f, 1f)
                Canvas(Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp)) {
                    // The track is the middle third of the 3 dp height. The fill uses the full
                    // height and is drawn after it, so it covers the track up to frac.
                    drawRect(c.rule, topLeft = Offset(0f, size.height / 3f), size = Size(size.width, size.height / 3f)) // track
                    drawRect(c.fg, size = Size(size.width * frac, size.height))                                          // fill
                }
            }
        }
        // Play/stop swath — square, sharp, ink block. Installed only.
        if (installed)
            Box(modifier = Modifier.padding(start = 16.dp)
                    // Active = inverted (ink block, background-colored glyph); idle = transparent
                    // with an ink glyph.
                    .background(if (running) c.fg else Color.Transparent)
                    // A square press without a ripple.
                    .noRippleClickable(onClick = {
                        tick()
                        if (showInterval && running) ReadersMindful.stopInterval(ctx)
                        else if (showInterval) ReadersMindful.startInterval(ctx, tile.intervalMin)
                        else if (running) ReadersMindful.stopPeriod(ctx)
                        else ReadersMindful.startPeriod(ctx, tile.durationMin)
                        force.intValue++
                    })
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart) {
                T(if (running) "■" else "▶",
                    size = t.title, align = TextAlign.Center,
                    color = if (running) c.bg else c.fg)
            }
    }
}

/**
 * Setup page — picks which mode(s) this tile shows. Reuses the existing tile if you're
 * editing one (keeps its minute values); creates a new one if not.
 */
@Composable
fun MindfulSetupScreen(nav: Nav, app: App, tileId: String?) {
    val ctx = LocalContext.current
    val t = LocalTypo.current
    // This is null when there is no id, no tile with that id, or a tile that is not a MindfulTile,
    // and choose then adds a new tile.
    val editing = tileId?.let { id -> app.store.state.value.allTiles.firstOrNull { it.id == id } as? MindfulTile }
    val installed = ReadersMindful.isInstalled(ctx)
    fun choose(mode: String) {
        // copy changes only the mode, so the tile's id and minute values carry over.
        if (editing != null) app.store.replaceTile(editing.copy(mode = mode))
        else app.store.addTile(MindfulTile(mode = mode))
        // Every choice leaves the page at once, so one tap both saves and returns.
        nav.pop()
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenTitle(stringResource(R.string.widget_mindful), onBack = { nav.pop() })
            Small(stringResource(R.string.mindful_setup_help), Modifier.padding(horizontal = rowPadH, vertical = 12.dp), maxLines = 6)
            // Not installed: a row that opens Reader's Mindful Tool.
            if (!installed) TextRow(stringResource(R.string.mindful_not_installed), size = t.title,
                onClick = { ReadersMindful.open(ctx) }, secondary = "mindful-tool.example")
            TextRow(stringResource(R.string.mindful_both), selected = editing?.mode == "both", secondary = stringResource(R.string.mindful_both_desc),
                onClick = { choose("both") })
            TextRow(stringResource(R.string.mindful_interval_only), selected = editing?.mode == "interval", onClick = { choose("interval") })
            TextRow(stringResource(R.string.mindful_period_only), selected = editing?.mode == "period", onClick = { choose("period") })
        }
    }
}
