/*
 * Shows a launcher tile for the Reader's Night filter app, reached through ReadersNight: a
 * two-line label, an optional dim-level button and an on/off toggle. The filter state is read on
 * Dispatchers.IO inside produceState. That read runs again whenever the provider generation for
 * ReadersNight.URI or the local poll counter changes. Both buttons run their change on IO. On
 * success they bump poll to trigger a fresh read; on failure they open the app instead. Tapping
 * the row itself opens the app, and a long press is handed to the caller.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NightTileView(onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val c = LocalColors.current
    val typo = LocalTypo.current
    val tick = rememberTick()
    val scope = rememberCoroutineScope()
    // This is checked on every recomposition, not remembered, so a later install or uninstall
    // shows up on the next redraw.
    val installed = ReadersNight.isInstalled(ctx)
    val gen = rememberProviderGeneration(ReadersNight.URI)
    // Bumped after a successful toggle/dim change to re-read the filter state.
    var poll by remember { mutableIntStateOf(0) }
    // The initial value is null until the first read finishes. Every use below treats null as a
    // neutral case: the filter counts as off, line two shows the default text, and the dim button
    // stays hidden.
    val st by produceState<ReadersNight.State?>(initialValue = null, gen, poll) {
        value = withContext(Dispatchers.IO) { ReadersNight.state(ctx) }
    }
    // Comparing to true makes a null state count as off.
    val on = st?.on == true

    // The remembered source, together with indication = null, gives the row no ripple or press
    // highlight.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(widgetTwoLineHeight())
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = { ReadersNight.open(ctx) },
                onLongClick = onLongPress
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            val line1 = when {
                !installed -> "Reader's Night Filter"
                on -> stringResource(R.string.night_on)
                else -> stringResource(R.string.night_off)
            }
            T(text = line1, color = if (installed) c.fg else c.dim, maxLines = 1)
            val line2 = when {
                // Only an explicit false shows the setup hint. A null state, before the first
                // read, falls through to the default label.
                st?.allowed == false -> stringResource(R.string.night_setup)
                else -> stringResource(R.string.widget_night)
            }
            Small(text = line2, maxLines = 1)
        }

        // The dim button needs the app installed and canDim to be exactly true, so a null state
        // hides it.
        if (installed && st?.canDim == true) {
            // A missing level is treated as 0 and shown as off.
            val dim = st?.dim ?: 0
            Column(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .border(1.dp, c.fg)
                    .noRippleClickable {
                        tick()
                        scope.launch {
                            // cycleDim runs off the main thread. The result is handled back on the
                            // scope's dispatcher after withContext returns.
                            val ok = withContext(Dispatchers.IO) { ReadersNight.cycleDim(ctx) }
                            if (ok) poll++ else ReadersNight.open(ctx)
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Small(
                    text = stringResource(R.string.night_dim),
                    maxLines = 1,
                    align = TextAlign.Center
                )
                Small(
                    text = stringResource(
                        when {
                            // Levels fall into buckets by inclusive upper bounds. For example, 0
                            // or any negative value is off, 30 is light, 45 is medium, and 61 is
                            // strong.
                            dim <= 0 -> R.string.night_dim_off
                            dim <= 30 -> R.string.night_dim_light
                            dim <= 60 -> R.string.night_dim_medium
                            else -> R.string.night_dim_strong
                        }
                    ),
                    color = c.fg,
                    maxLines = 1,
                    align = TextAlign.Center
                )
            }
        }

        if (installed) {
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .background(if (on) c.fg else Color.Transparent)
                    .noRippleClickable {
                        tick()
                        scope.launch {
                            val ok = withContext(Dispatchers.IO) { ReadersNight.toggle(ctx) }
                            // This follows the same pattern as the dim button: re-poll on success,
                            // or open the app so the user can act there.
                            if (ok) poll++ else ReadersNight.open(ctx)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                T(
                    text = if (on) "●" else "○",
                    color = if (on) c.bg else c.fg,
                    size = typo.title,
                    align = TextAlign.Center
                )
            }
        }
    }
}
