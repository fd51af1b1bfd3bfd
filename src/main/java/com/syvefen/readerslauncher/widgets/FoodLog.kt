package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight

/**
 * The tile for Reader's Food Log. Tapping ticks and calls [ReadersFoodLog.photograph];
 * a long press calls [onLongPress]. When the food log isn't installed the title falls back
 * to "Reader's Food Log" in the dim colour and the ◉ dot is hidden.
 */
@Composable
fun FoodLogTileView(onLongPress: () -> Unit) {
    // The same context serves the install check and the photograph call made on tap.
    val context = LocalContext.current
    val c = LocalColors.current
    // The tap handler calls tick before photograph.
    val tick = rememberTick()
    // Read on every recomposition; this one flag drives the title text, its colour and the dot, so
    // they always agree.
    val hasLogger = ReadersFoodLog.isInstalled(context)
    // Two info-widget lines tall ([widgetTwoLineHeight]).
    Row(
        Modifier
            .fillMaxWidth()
            .height(widgetTwoLineHeight())
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongPress,
                onClick = {
                    tick()
                    ReadersFoodLog.photograph(context)
                },
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Title line (action label, or the app name when not installed) over the "Food" subtitle.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            // The fallback title is a fixed literal, not a string resource, so it is never
            // translated.
            T(
                if (hasLogger) stringResource(R.string.food_photograph) else "Reader's Food Log",
                color = if (hasLogger) c.fg else c.dim,
                maxLines = 1,
            )
            // The subtitle shows whether or not the food log is installed; one line each keeps
            // both within the two-line tile height.
            Small(stringResource(R.string.widget_food), maxLines = 1)
        }
        // The ◉ dot shows that the food log is installed.
        if (hasLogger) T("◉", align = TextAlign.Center)
    }
}
