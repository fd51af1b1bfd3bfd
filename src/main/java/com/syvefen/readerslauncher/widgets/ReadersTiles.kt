/*
 * Shows two home-screen tiles that display items read from the Reader's Books and Reader's Notes
 * content providers. Each tile subscribes to its provider through rememberProviderGeneration, and
 * that counter plus a time bucket key a produceState that loads the list on the IO dispatcher. A
 * remembered index selects one item from that list. Horizontal drags move the index, and it is
 * clamped back into range on each composition. The selected item supplies both the displayed text
 * and the argument passed to the open call on tap, and both tiles use the same drag threshold and
 * swipe logic.
 */
package com.syvefen.readerslauncher.widgets

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tiles that read the data the Reader's Notes / Books apps publish.
 *
 * Each tile re-fetches (and recomposes) when its provider changes — the home screen
 * registers an error-swallowing ContentObserver, see [rememberProviderGeneration] — and
 * additionally on a coarse ten-minute bucket.
 *
 * Book and Notes are swipe-carousels: swipe cycles through the published items, tap opens
 * the shown item, long-press calls the given onLongPress.
 */

/** Counter that increments whenever the given provider's data changes. */
@Composable
fun rememberProviderGeneration(uri: Uri): Int {
    val context = LocalContext.current
    // The counter is remembered without a key, so it survives recompositions and is not reset when
    // uri changes; reading intValue at the return subscribes the caller, so each increment
    // recomposes it.
    val generation = remember { mutableIntStateOf(0) }
    DisposableEffect(uri) {
        // Delivering onChange through a main-looper Handler keeps the state write on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        // Bump on every change notification; registration and unregistration failures are ignored.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) { generation.intValue += 1 }
        }
        val resolver = context.contentResolver
        // Passing true also counts notifications for URIs that lie below uri.
        runCatching { resolver.registerContentObserver(uri, true, observer) }
        // Runs when uri changes or the tile leaves composition, so the previous observer is
        // removed before a new one is registered.
        onDispose { runCatching { resolver.unregisterContentObserver(observer) } }
    }
    return generation.intValue
}

@Composable
fun BookTileView(onLongPress: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalColors.current
    val tick = rememberTick()
    val generation = rememberProviderGeneration(ReadersBooks.URI)
    // Integer division maps readings 0 through 599,999 to bucket 0 and 600,000 to bucket 1, so
    // only a change of bucket restarts the load below.
    val tenMinuteBucket = rememberNow() / 600_000L // coarse re-read so the progress line stays fresh
    // The value starts as null until the first load finishes; when a key changes the producer
    // restarts, but the previous list stays in the state until the new one is assigned.
    val books by produceState<List<ReadersBooks.Book>?>(null, generation, tenMinuteBucket) {
        value = withContext(Dispatchers.IO) { ReadersBooks.all(context) }
    }
    var index by remember { mutableIntStateOf(0) }
    val list = books ?: emptyList()
    // Clamps a stale index after the list shrinks: index 4 with three items becomes 2, and an
    // empty list gives 0, so getOrNull below returns null instead of throwing.
    if (index >= list.size) index = max(0, list.size - 1)
    val book = list.getOrNull(index)
    val installed = ReadersBooks.isInstalled(context)
    // With no book, an installed app shows the string resource, otherwise the fixed app name is
    // shown.
    val head = book?.title ?: (if (installed) stringResource(R.string.book_none)
        else "Reader's Books")
    val label = stringResource(R.string.widget_book)
    // Example: index 0 of three items gives " 1/3"; a single item shows no counter.
    val cycle = if (list.size > 1) " ${index + 1}/${list.size}" else ""
    // Progress of zero or less is left out of the subtitle.
    val pct = if (book != null && book.progress > 0) " · ${book.progress}%" else ""
    val swipe = Modifier
        .fillMaxWidth()
        .height(widgetTwoLineHeight())
        .pointerInput(list.size) {
            var drag = 0f
            val threshold = 60.dp.toPx()
            detectHorizontalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = {
                    if (abs(drag) > threshold) {
                        // A negative total means the finger moved left, which advances; for
                        // example -80 dp, beyond the 60 dp threshold, moves index 1 to 2. At
                        // either end the step is dropped, so the carousel does not wrap.
                        val next = if (drag < 0f) index + 1 else index - 1
                        if (next in 0 until list.size) { index = next; tick() }
                    }
                },
                onHorizontalDrag = { change, amt -> drag += amt; change.consume() },
            )
        }
    Column(
        modifier = swipe
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = { onLongPress() },
                onClick = { ReadersBooks.open(context, book) },
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The dim colour marks the placeholder headline shown when there is no book.
        T(head, color = if (book != null) colors.fg else colors.dim, maxLines = 1)
        Small("$label$cycle$pct", maxLines = 1)
    }
}

@Composable
fun NotesTileView(onLongPress: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalColors.current
    val type = LocalTypo.current
    val tick = rememberTick()
    val generation = rememberProviderGeneration(ReadersNotes.URI)
    val tenMinuteBucket = rememberNow() / 600_000L
    // Same keying as the book tile: reloads on provider notifications or a new bucket, null until
    // the first load.
    val notes by produceState<List<ReadersNotes.Note>?>(null, generation, tenMinuteBucket) {
        value = withContext(Dispatchers.IO) { ReadersNotes.notes(context) }
    }
    var index by remember { mutableIntStateOf(0) }
    val list = notes ?: emptyList()
    // Same clamp as in the book tile, keeping getOrNull within range.
    if (index >= list.size) index = max(0, list.size - 1)
    val note = list.getOrNull(index)
    val installed = ReadersNotes.isInstalled(context)
    val swipe = Modifier
        .fillMaxWidth()
        .height(widgetTwoLineHeight())
        .pointerInput(list.size) {
            var drag = 0f
            val threshold = 60.dp.toPx()
            detectHorizontalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = {
                    if (abs(drag) > threshold) {
                        val next = if (drag < 0f) index + 1 else index - 1
                        if (next in 0 until list.size) { index = next; tick() }
                    }
                },
                onHorizontalDrag = { change, amt -> drag += amt; change.consume() },
            )
        }
    // The tile body opens the currently shown note; "+" is a separate press target that
    // opens without a note id.
    Row(
        modifier = swipe
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = { onLongPress() },
                onClick = { ReadersNotes.open(context, note?.id) },
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branch order matters: an uninstalled app shows its name regardless of the list, and
            // only an installed app with an empty list shows the none string.
            when {
                !installed -> {
                    T("Reader's Notes", color = colors.dim, maxLines = 1)
                    Small(stringResource(R.string.widget_notes), maxLines = 1)
                }
                note == null -> {
                    T(stringResource(R.string.notes_none), color = colors.dim, maxLines = 1)
                    Small(stringResource(R.string.widget_notes), maxLines = 1)
                }
                else -> {
                    // Blank titles, including whitespace-only ones, fall back to the untitled
                    // string.
                    T(note.title.ifBlank { stringResource(R.string.notes_untitled) }, maxLines = 1)
                    val cycle = if (list.size > 1) " ${index + 1}/${list.size}" else ""
                    // The preview is appended only when it is non-empty, so an empty one adds no
                    // separator.
                    val tag = if (note.preview.isNotEmpty()) " · ${note.preview}" else ""
                    Small(stringResource(R.string.widget_notes) + cycle + tag, maxLines = 1)
                }
            }
        }
        // The plus target is composed only when Notes is installed, so the uninstalled tile has
        // just the body press target.
        if (installed) {
            // Inset from the tile's trailing edge; the padding lies inside the click target,
            // which keeps the touch zone tall enough to hit reliably.
            T(
                "+",
                Modifier
                    .noRippleClickable { ReadersNotes.open(context, null) }
                    .padding(start = 24.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                type.tile,
                align = TextAlign.End,
            )
        }
    }
}
