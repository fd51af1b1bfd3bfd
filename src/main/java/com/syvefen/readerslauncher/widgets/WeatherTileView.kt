/*
 * Draws the weather tile from the shared WeatherRepo flow of the tile's place and builds the
 * tile's long-press menu. WeatherTileView collects that flow, asks for a refresh on each resume
 * when the forecast is stale or missing, and shows one line for each non-ready state. ForecastView
 * lays out the header row, an optional chart and an optional five-day row. The chart is
 * WeatherChart.today cut from the hourly data, and DayChart paints the geometry that
 * WeatherChart.layout computes. weatherMenuItems changes the tile through app.store.replaceTile or
 * starts a refresh.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.MenuItem
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.cellHeight
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.tileCells
import com.syvefen.readerslauncher.widgets.WeatherChart.temperatureText
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * The forecast of the tile's place, or of the current location when it has none: now, the day's
 * low/high, and the day's chart and the five days when the tile asks for them. Home coming back
 * refreshes a forecast older than half an hour; until one lands the last good one shows.
 */
@Composable
fun WeatherTileView(tile: WeatherTile, app: App, onLongPress: () -> Unit) {
    val repo = WeatherRepo.get(app)
    // Keyed on tile.place, so choosing another place switches to that place's flow instead of
    // keeping the old one.
    val state by remember(tile.place) { repo.state(tile.place) }.collectAsState()
    val now = rememberNow()
    LifecycleResumeEffect(tile.place) {
        val s = repo.state(tile.place).value
        // The flow's value is read at resume time. Loading, NoLocation and Offline always refresh.
        // A Ready forecast refreshes when it is older than 1_800_000 ms: one fetched 40 minutes
        // ago refreshes, one fetched 20 minutes ago does not.
        if (s !is WeatherState.Ready || System.currentTimeMillis() - s.forecast.fetchedAt > 30 * 60_000L) repo.refresh(tile.place)
        // Nothing is held between resumes, so there is nothing to undo.
        onPauseOrDispose {}
    }
    // The tile takes whole cells. Its click does nothing, so only the long press acts, and it
    // shows no ripple.
    Column(
        Modifier
            .fillMaxWidth()
            .height(cellHeight() * tileCells(tile))
            .combinedClickable(remember { MutableInteractionSource() }, null, onLongClick = onLongPress, onClick = {})
            .padding(horizontal = rowPadH, vertical = rowPadV / 2),
        verticalArrangement = Arrangement.Center,
    ) {
        when (val s = state) {
            WeatherState.Loading -> Small(stringResource(R.string.weather_loading))
            WeatherState.NoLocation -> Small(stringResource(R.string.weather_no_location))
            WeatherState.Offline -> Small(stringResource(R.string.weather_offline))
            is WeatherState.Ready -> ForecastView(s.forecast, tile.fahrenheit, tile.chart, tile.fiveDays, now)
        }
    }
}

@Composable
private fun ColumnScope.ForecastView(f: Forecast, fahrenheit: Boolean, chart: Boolean, fiveDays: Boolean, now: Long) {
    // Whole hours, rounded down: 90 minutes gives 1 and 59 minutes gives 0.
    val hours = (now - f.fetchedAt) / 3_600_000
    // 50 hours shows as 2 days and 5 hours as 5 hours. Under an hour there is no age label.
    val age = when {
        hours >= 24 -> stringResource(R.string.weather_age_days, (hours / 24).toInt())
        hours >= 1 -> stringResource(R.string.weather_age_hours, hours.toInt())
        else -> null
    }
    // With a chart or five days below, the icon and temperature shrink to leave them room.
    val compact = chart || fiveDays
    Row(verticalAlignment = Alignment.CenterVertically) {
        WeatherIcon(f.code, if (compact) 28.dp else 48.dp)
        T(
            temperatureText(f.temperature, fahrenheit),
            Modifier.padding(horizontal = 12.dp),
            size = if (compact) LocalTypo.current.title else LocalTypo.current.big,
            maxLines = 1,
        )
        Column {
            // The age is dropped when null, so a fresh forecast shows the place alone.
            Small(listOfNotNull(f.place, age).joinToString(" · "), maxLines = 1)
            // The first forecast day stands for today's low and high.
            f.days.firstOrNull()?.let {
                Small(stringResource(R.string.weather_min_max, temperatureText(it.min, fahrenheit), temperatureText(it.max, fahrenheit)), maxLines = 1)
            }
        }
    }
    // The chart appears only when there is hourly data and WeatherChart.today gives a day for it.
    // weight(1f) lets it fill the rest of the tile's height.
    if (chart) f.hourly?.let { WeatherChart.today(it, now, ZoneId.systemDefault()) }?.let { day ->
        DayChart(day, fahrenheit, Modifier.fillMaxWidth().weight(1f).padding(vertical = 4.dp))
    }
    if (fiveDays) Row(Modifier.fillMaxWidth()) {
        for (d in f.days.take(5)) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The short weekday name in the device's locale.
                val weekday = LocalDate.parse(d.date).dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault())
                Small(weekday, maxLines = 1)
                WeatherIcon(d.code, 20.dp)
                T(
                    "${temperatureText(d.min, fahrenheit)}/${temperatureText(d.max, fahrenheit)}",
                    size = LocalTypo.current.small * 0.8f,
                    color = LocalColors.current.dim,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun WeatherIcon(code: Int, size: Dp) {
    val ctx = LocalContext.current
    Image(
        painterResource(ctx.resources.getIdentifier(wmoIcon(code), "drawable", ctx.packageName)),
        null,
        Modifier.size(size),
        colorFilter = ColorFilter.tint(LocalColors.current.fg),
    )
}

/** The day's temperature line and rain bars as [WeatherChart.layout] places them. */
@Composable
private fun DayChart(day: WeatherChart.Day, fahrenheit: Boolean, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val colors = LocalColors.current
    val style = TextStyle(color = colors.dim, fontSize = LocalTypo.current.small * 0.8f, fontFamily = LocalTypo.current.family)
    Canvas(modifier) {
        // The gap is passed to layout and is also the length of the tick marks: each tick hangs
        // half of it below the baseline.
        val gap = 4.dp.toPx()
        // layout gets the height of one line of label text and a function that measures label
        // widths, so that it can place labels within the canvas.
        val l = WeatherChart.layout(
            day, size.width, size.height, measurer.measure("0", style).size.height.toFloat(), gap, fahrenheit,
        ) { measurer.measure(it, style).size.width.toFloat() }
        drawLine(colors.rule, Offset(l.plotLeft, l.baselineY), Offset(l.plotRight, l.baselineY))
        for (x in l.ticks) drawLine(colors.rule, Offset(x, l.baselineY), Offset(x, l.baselineY + gap / 2))
        for (b in l.bars) drawRect(colors.dim, Offset(b.left, b.top), Size(b.right - b.left, b.bottom - b.top))
        val path = Path()
        // The first point starts the path and each later point extends it, giving one unbroken
        // temperature line.
        l.line.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        drawPath(path, colors.fg, style = Stroke(2.dp.toPx()))
        // The dot for now is drawn only when layout gives both of its coordinates.
        if (l.nowX != null && l.nowY != null) drawCircle(colors.fg, 3.dp.toPx(), Offset(l.nowX, l.nowY))
        for (label in l.labels) {
            val text = measurer.measure(label.text, style)
            // END aligns the text's right edge to label.x: text 30 px wide at x 100 starts at 70.
            // CENTER would start it at 85.
            val x = when (label.anchor) {
                WeatherChart.Anchor.START -> label.x
                WeatherChart.Anchor.CENTER -> label.x - text.size.width / 2
                WeatherChart.Anchor.END -> label.x - text.size.width
            }
            drawText(text, topLeft = Offset(x, label.y))
        }
    }
}

/** Units, choose city, back to the current location (when a city is set), refresh. */
@Composable
fun weatherMenuItems(tile: WeatherTile, app: App, onChooseCity: () -> Unit): List<MenuItem> = buildList {
    // The item shows the unit in use. Tapping it stores a copy of the tile with the other unit.
    add(MenuItem(stringResource(R.string.menu_units), if (tile.fahrenheit) "°F" else "°C") {
        app.store.replaceTile(tile.copy(fahrenheit = !tile.fahrenheit))
    })
    add(MenuItem(stringResource(R.string.menu_choose_city), action = onChooseCity))
    // Only a tile with a chosen place gets this item. Clearing the place makes the tile follow the
    // current location under the "here" key.
    if (tile.place != null) add(MenuItem(stringResource(R.string.menu_use_auto_location)) { app.store.replaceTile(tile.copy(place = null)) })
    // The refresh targets the tile's place, or the current location when it has none.
    add(MenuItem(stringResource(R.string.menu_refresh)) { WeatherRepo.get(app).refresh(tile.place) })
}
