/*
 * Two Compose tiles for Reader's Recorder, one for recording and one for playback, each reading
 * provider data through ReadersRecorder on the IO dispatcher. Each load runs in produceState keyed
 * on provider generation values, so a change in those values reloads the data. Between loads,
 * per-second LaunchedEffect loops advance the shown time locally from the last reading and the
 * wall clock. The recorder tile also forces reloads after its own toggle and every five seconds
 * while recording. The listen tile keeps a page index into the loaded recordings, moved by
 * horizontal drags, and works out the live playback position from the last reported position and
 * its timestamp.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Integer division truncates to whole seconds, and the format switches at one hour: 59_999 ms
 * gives "00:59" and 3_725_000 ms gives s = 3725, so "1:02:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}

// The button starts a recording when idle and stops it while recording. The tile shows the
// elapsed-time recording state, or a peek at the most recent recording when idle.
@Composable
fun RecorderTileView(onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val c = LocalColors.current
    val ty = LocalTypo.current
    val tick = rememberTick()
    val installed = ReadersRecorder.isInstalled(ctx)
    val recGen = rememberProviderGeneration(ReadersRecorder.URI)
    // Bumped to re-query the provider: after a toggle and every few seconds while recording.
    var poke by remember { mutableIntStateOf(0) }
    // The load re-runs whenever recGen or poke changes. Until the first load returns, st is null,
    // so `recording` is false and the tile shows its idle text.
    val st by produceState<ReadersRecorder.State?>(initialValue = null, recGen, poke) {
        value = withContext(Dispatchers.IO) { loadRecorderState(ctx) }
    }
    val recording = st?.recording == true
    // Tick elapsed every second while recording; resync the baseline whenever the provider reports
    // a new reading. Pauses freeze the clock until it resumes.
    var base by remember { mutableLongStateOf(0L) }
    var shownElapsed by remember { mutableLongStateOf(0L) }
    // Each new reading re-anchors base so that now minus base equals the provider's elapsedMs. For
    // example, elapsedMs 65_000 read at wall time T gives base T − 65_000 and shows "01:05" at
    // once, even while paused, when the ticking loop below is stopped.
    LaunchedEffect(st) {
        base = System.currentTimeMillis() - (st?.elapsedMs ?: 0L); shownElapsed = st?.elapsedMs ?: 0L
    }
    // Keyed on both values, so pausing ends the loop and resuming starts it again from the same
    // base.
    LaunchedEffect(recording, st?.paused) {
        while (recording && st?.paused != true) {
            shownElapsed = System.currentTimeMillis() - base
            // This sleeps to the next whole wall-clock second, so the display flips on second
            // boundaries. At 12_345_300 ms it waits 700 ms.
            delay(1000L - System.currentTimeMillis() % 1000)
        }
    }
    // Refresh every 5 s while recording.
    LaunchedEffect(recording) {
        // The loop stops when recording turns false, because the key change cancels this effect.
        while (recording) {
            delay(5000)
            poke++
        }
    }
    val headline =
        when {
            !installed -> "Reader's Recorder"
            recording -> {
                val label = stringResource(if (st?.paused == true) R.string.recorder_paused else R.string.recorder_recording)
                "$label · ${clock(shownElapsed)}"
            }
            else -> stringResource(R.string.recorder_record)
        }
    val detail =
        when {
            !installed -> stringResource(R.string.widget_recorder)
            recording -> stringResource(R.string.recorder_tap_stop)
            // Once at least one recording exists, the idle detail shows the latest title and
            // duration. With count 0, or before any load, it falls back to the generic label.
            st != null && st!!.count != 0 -> "${st!!.lastTitle} · ${clock(st!!.lastDurationMs)}"
            else -> stringResource(R.string.widget_recorder)
        }
    val interaction = remember { MutableInteractionSource() }
    // On tap open the latest recording (falling back to the recorder screen when there isn't one);
    // while recording, open the live recorder instead.
    val openLatest = remember(installed, recording, ctx, st) {
        { if (installed && !recording) ReadersRecorder.open(ctx, st?.lastId?.takeIf { it.isNotBlank() }) else ReadersRecorder.open(ctx) }
    }
    // Incrementing poke forces a reload right after the toggle, without waiting for recGen to
    // change.
    val toggle: () -> Unit = remember(tick, ctx) {
        {
            tick()
            ReadersRecorder.toggle(ctx)
            poke++
        }
    }
    // The row's tap opens via openLatest and long-press calls onLongPress. Taps on the inner
    // button are handled by the button's own clickable, so they toggle instead of opening.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(widgetTwoLineHeight())
            .combinedClickable(interactionSource = interaction, indication = null, onClick = openLatest, onLongClick = onLongPress)
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            T(headline, color = if (installed) c.fg else c.dim, maxLines = 1)
            Small(detail, maxLines = 1)
        }
        if (installed) {
            // The button appears only when installed. While recording, its colours invert to a
            // filled square.
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .background(if (recording) c.fg else Color.Transparent)
                    .noRippleClickable(onClick = toggle)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                T(
                    if (recording) "■" else "●",
                    size = ty.title,
                    color = if (recording) c.bg else c.fg,
                    align = TextAlign.Center,
                )
            }
        }
    }
}

// The title of the most recent recording plus duration. Drag left/right to page through the
// recent ones; tap to open in Reader's Recorder; the button plays/pauses that recording in place.
@Composable
fun ListenTileView(onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val c = LocalColors.current
    val ty = LocalTypo.current
    val tick = rememberTick()
    val installed = ReadersRecorder.isInstalled(ctx)
    val recsGen = rememberProviderGeneration(ReadersRecorder.RECORDINGS)
    val playGen = rememberProviderGeneration(ReadersRecorder.URI)
    // The recordings list and the playback state load separately, so a playback update does not
    // reload the list. recs stays empty until the first load.
    val recs by produceState(initialValue = emptyList<ReadersRecorder.Rec>(), recsGen) {
        value = withContext(Dispatchers.IO) { loadRecs(ctx) }
    }
    val play = produceState<ReadersRecorder.Playback?>(initialValue = null, playGen) {
        value = withContext(Dispatchers.IO) { loadPlayback(ctx) }
    }.value
    var pos by remember { mutableIntStateOf(0) }
    // This clamps the page when the list shrinks: pos 4 with 3 recordings becomes 2, and an empty
    // list gives 0.
    if (pos >= recs.size) pos = maxOf(0, recs.size - 1)
    val rec = recs.getOrNull(pos)
    // Playback details apply only when the player's id matches the recording on the current page.
    // Otherwise that page shows its stored metadata.
    val mine = rec != null && play != null && play.id == rec.id
    val playing = mine && play?.playing == true
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // now advances only while playing. When paused, livePos ignores it.
    LaunchedEffect(playing) {
        while (playing) {
            now = System.currentTimeMillis()
            delay(1000L - now % 1000)
        }
    }
    // While playing, the position is extrapolated from the last report: positionMs 10_000 reported
    // at `at`, with now = at + 3_000, gives 13_000. When paused it is positionMs itself.
    val livePos =
        if (mine) play.let { it.positionMs + if (it.playing) now - it.at else 0L } else 0L
    val headline =
        when {
            !installed -> "Reader's Recorder"
            rec == null -> stringResource(R.string.listen_none)
            else -> rec.title
        }
    // For another page with 4 recordings at pos 1, this shows "<label> 2/4 · <whenLabel> · 03:10".
    // whenLabel is left out when it equals the trimmed title.
    val detail =
        if (!installed || rec == null) stringResource(R.string.widget_listen)
        else if (mine) "${clock(livePos.coerceIn(0L, play.durationMs))} / ${clock(play.durationMs)}"
        else stringResource(R.string.widget_listen) +
            (if (recs.size > 1) " ${pos + 1}/${recs.size}" else "") +
            " · " + (if (rec.title.trim() != rec.whenLabel) "${rec.whenLabel} · " else "") +
            clock(rec.durationMs)
    val paging = Modifier
        .fillMaxWidth()
        .height(widgetTwoLineHeight())
        .pointerInput(recs.size) {
            // acc sums the horizontal movement of one drag and is reset at each drag start.
            var acc = 0f
            detectHorizontalDragGestures(
                onDragStart = { acc = 0f },
                onHorizontalDrag = { change, amt ->
                    acc += amt
                    change.consume()
                },
                onDragEnd = {
                    if (abs(acc) > 60.dp.toPx()) {
                        // A drag must travel more than 60 dp. A leftward drag (negative acc) moves
                        // to index pos + 1, and a rightward drag moves to pos − 1. At either end
                        // the move is ignored with no tick.
                        val next = if (acc < 0) pos + 1 else pos - 1
                        if (next in recs.indices) {
                            pos = next
                            tick()
                        }
                    }
                },
            )
        }
    val interaction = remember { MutableInteractionSource() }
    // rec?.id is null when there are no recordings.
    val openRec = remember(ctx, rec) { { ReadersRecorder.open(ctx, rec?.id) } }
    // Keyed on rec, so the button targets the recording on the current page. rec!! holds because
    // this button is composed only when rec is non-null. No local reload follows; the display
    // updates when playGen changes.
    val toggle = remember(tick, ctx, rec) {
        {
            tick()
            ReadersRecorder.togglePlay(ctx, rec!!.id)
        }
    }
    Row(
        modifier = paging
            .combinedClickable(interactionSource = interaction, indication = null, onClick = openRec, onLongClick = onLongPress)
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            T(headline, color = if (rec != null) c.fg else c.dim, maxLines = 1)
            Small(detail, maxLines = 1)
        }
        if (installed && rec != null) {
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .background(if (playing) c.fg else Color.Transparent)
                    .noRippleClickable(onClick = toggle)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // The playing state shows a pause glyph on inverted colours; otherwise it shows a
                // play glyph.
                T(
                    if (playing) "❚❚" else "▶",
                    size = ty.title,
                    color = if (playing) c.bg else c.fg,
                    align = TextAlign.Center,
                )
            }
        }
    }
}
