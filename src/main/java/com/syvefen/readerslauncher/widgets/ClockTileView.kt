/*
 * Shows a clock tile with the current time and a lowercased weekday-and-date line, refreshed once
 * a minute. rememberNow runs a loop inside produceState that publishes the wall-clock time and
 * then sleeps until just past the next minute. ClockTileView reads that value, formats the time
 * through timeString, and caches the date text per minute. A tap opens the alarms screen, and any
 * failure to start it is swallowed.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Intent
import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTallHeight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Time + date. Tap: opens the system alarms screen. Long-press: [onLongPress].
 *
 * Ticks every minute, just after the minute boundary.
 */
@Composable
fun rememberNow(): Long {
    val tick = produceState(System.currentTimeMillis()) {
        while (true) {
            val now = System.currentTimeMillis()
            value = now
            // Sleeps to 50 ms past the next minute boundary. For example, if now % 60000 is 42000,
            // the delay is 18050 ms, so the next published value falls inside the new minute.
            delay(60_000L - (now % 60_000L) + 50)
        }
    }
    return tick.value
}

@Composable
fun timeString(timeMs: Long): String {
    val context = LocalContext.current
    val use24h = DateFormat.is24HourFormat(context)
    // The formatter is rebuilt only when the 12/24-hour setting changes; the locale is captured at
    // creation time.
    val sdf = remember(use24h) {
        if (use24h) SimpleDateFormat("HH:mm", Locale.getDefault())
        else SimpleDateFormat("h:mm", Locale.getDefault())  // no AM/PM marker — minimal
    }
    return sdf.format(Date(timeMs))
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClockTileView(onLongPress: () -> Unit) {
    val context = LocalContext.current
    val now = rememberNow()
    // The whole-minute index, for example 125000 ms giving 2, keys the remember below, so the date
    // is reformatted once per minute rather than on every recomposition.
    val minute = now / 60_000
    val date = remember(minute) {
        SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(Date(now))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(widgetTallHeight())
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context.
                        context.startActivity(
                            Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
                onLongClick = onLongPress,
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        T(timeString(now), size = LocalTypo.current.big, maxLines = 1, lineHeightScale = 1.05f)
        // lowercase() uses the default locale.
        Small(date.lowercase(), maxLines = 1)
    }
}
