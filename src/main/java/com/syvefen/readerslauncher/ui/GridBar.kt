/*
 * Draws a one-row bar of app tiles from a Grid, one square tile per column position. Each tile's
 * gestures depend on whether the slot holds an AppRef and whether a double-tap handler was passed.
 * A tap on an occupied tile launches the app through app.apps. Long-pressing any tile, or tapping
 * an empty one, reports the position through onLongPress. MonoAppIcon loads and renders each
 * monochrome icon on a background dispatcher and shows an empty box of the same size until a
 * bitmap exists.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.apps.MonoIcon
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.Grid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GridBar(
    grid: Grid,
    app: App,
    onLongPress: (position: Int) -> Unit,
    onDoubleTap: ((AppRef) -> Unit)? = null,
) {
    val c = LocalColors.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Rule()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each position from 0 until grid.columns becomes one tile; a null slot is drawn as an
            // empty dot.
            for (pos in 0 until grid.columns) {
                val ref = grid.slot(pos)
                // Occupied tiles with a double-tap handler use tap gestures on pointerInput;
                // everything else gets a combinedClickable without indication.
                val gestureModifier = if (onDoubleTap != null && ref != null) {
                    // Keying on ref and pos restarts the gesture coroutine when the slot changes,
                    // so taps never launch a stale captured ref.
                    Modifier.pointerInput(ref, pos) {
                        detectTapGestures(
                            onTap = { app.apps.launch(ref) },
                            onDoubleTap = { onDoubleTap(ref) },
                            onLongPress = { onLongPress(pos) },
                        )
                    }
                } else {
                    // On an empty slot a plain tap also calls onLongPress(pos), so both gestures
                    // lead to the same handler.
                    Modifier.combinedClickable(
                        interactionSource = MutableInteractionSource(),
                        indication = null,
                        onClick = { if (ref != null) app.apps.launch(ref) else onLongPress(pos) },
                        onLongClick = { onLongPress(pos) },
                    )
                }
                // weight(1f) splits the padded row width evenly, and aspectRatio(1f) makes each
                // tile square; with 4 columns, each tile is a quarter of the width on each side.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .then(gestureModifier),
                    contentAlignment = Alignment.Center,
                ) {
                    if (ref == null) {
                        T("·", color = c.rule, align = TextAlign.Center)
                    } else {
                        MonoAppIcon(ref, app, 40.dp)
                    }
                }
            }
        }
    }
}

@Composable
fun MonoAppIcon(
    ref: AppRef,
    app: App,
    size: Dp,
) {
    val c = LocalColors.current
    val density = LocalDensity.current
    // The icon is rendered at whole-pixel size; for example, 40.dp at density 2.75 gives 110 px.
    val px = with(density) { size.roundToPx() }
    val fg = c.fg.toArgb()
    val bg = c.bg.toArgb()
    // The work restarts whenever ref, fg or px changes.
    val img by produceState<ImageBitmap?>(initialValue = null, key1 = ref, fg, px) {
        value = withContext(Dispatchers.Default) {
            // A missing icon yields null, so the placeholder stays.
            val d = app.apps.icon(ref) ?: return@withContext null
            // Any exception from rendering is caught and turned into null instead of crashing
            // composition.
            runCatching { MonoIcon.render(d, px, fg, bg) }.getOrNull()
        }
    }
    val bmp = img
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = null,
            modifier = Modifier.size(size),
        )
    } else {
        // The placeholder takes the icon's footprint, so the tile layout does not shift when the
        // bitmap arrives.
        Box(modifier = Modifier.size(size).height(size))
    }
}
