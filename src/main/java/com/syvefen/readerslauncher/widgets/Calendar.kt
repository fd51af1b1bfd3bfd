package com.syvefen.readerslauncher.widgets

import android.Manifest
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.Page
import com.syvefen.readerslauncher.ui.Rule
import com.syvefen.readerslauncher.ui.ScreenTitle
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.TextRow
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * When an event takes place, relative to [now]: today, tomorrow, a weekday within the
 * coming week, otherwise a date; then the time span or "all day".
 */
@Composable
fun whenString(e: EventInfo, now: Long): String {
    val context = LocalContext.current
    val calendar = Calendar.getInstance()
    // Day number of the local midnight, so calendar days are compared rather than 24-hour spans
    fun dayIndex(time: Long): Long {
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Local midnight moved by the zone's offset falls on a whole day, so all times of one local
        // date give the same number, and the next date the next one, summer time or not.
        return (calendar.timeInMillis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86_400_000L
    }
    val today = dayIndex(now)
    val beginDay = dayIndex(e.begin)
    // A difference of 0 reads "today", 1 "tomorrow", 2 to 6 a weekday name. Anything else,
    // including a negative difference for an event that began earlier and is still running, gets a
    // date.
    val day = when (beginDay - today) {
        0L -> stringResource(R.string.calendar_today)
        1L -> stringResource(R.string.calendar_tomorrow)
        in 2L until 7L -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(e.begin)).lowercase(Locale.ROOT)
        else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(e.begin)).lowercase(Locale.ROOT)
    }
    // All-day events show no clock times, so the end-day check below is skipped for them.
    if (e.allDay) return "$day · ${stringResource(R.string.calendar_all_day)}"
    val format = if (DateFormat.is24HourFormat(context)) {
        SimpleDateFormat("HH:mm", Locale.getDefault())
    } else {
        SimpleDateFormat("h:mm a", Locale.getDefault())
    }
    // The end time is shown only when the event ends on the day it begins
    val sameDay = dayIndex(e.end) == beginDay
    return "$day · ${format.format(Date(e.begin))}" +
        if (sameDay) " – ${format.format(Date(e.end))}" else ""
}

/**
 * The calendar widget: one upcoming event of the configured calendars at a time,
 * stepped by a horizontal swipe — next event on a left swipe, previous on a right one.
 */
@Composable
fun CalendarTileView(tile: CalendarTile, app: App, onLongPress: () -> Unit, onAdd: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalColors.current
    val typography = LocalTypo.current
    val tick = rememberTick()
    val now = rememberNow()
    val permitted = CalendarSource.hasPermission(context)
    // The 5-minute bucket relaunches the query at most once per 300,000 ms as `now` advances. A
    // change of calendars or of the permission reloads at once.
    val events by produceState(emptyList<EventInfo>(), tile.calendarIds, now / 300_000, permitted) {
        value = withContext(Dispatchers.IO) { fetchUpcomingEvents(context, tile) }
    }
    // The tile shows the agenda from the current moment
    val upcoming = remember(events, now) { events.filter { it.end > now } }
    val current = remember(upcoming, now) { AgendaPick.line(upcoming, now) }
    // The id alone is not taken as unique, so the begin time must match too. A pick that isn't
    // found gives -1, which is raised to 0, and no pick at all starts at 0.
    val initial = current?.let {
        upcoming.indexOfFirst { e -> e.id == it.id && e.begin == it.begin }
    }?.coerceAtLeast(0) ?: 0
    // The swiped position survives recomposition and is reset only when the tile or the picked
    // event changes.
    var index by remember(tile.id, current?.id, current?.begin) { mutableIntStateOf(initial) }
    // Keeps the index in range when the list shrinks: index 4 with 3 events becomes 2, and an
    // empty list gives 0, which `getOrNull` turns into no event.
    LaunchedEffect(upcoming.size) {
        if (index >= upcoming.size) index = (upcoming.size - 1).coerceAtLeast(0)
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // With permission, the slot is refreshed from its saved calendar keys
    LaunchedEffect(permitted, tile.calendarKeys) {
        if (permitted && tile.calendarKeys.isNotEmpty()) {
            // The lookup runs off the main thread, and the result replaces the stored tile.
            val fixed = withContext(Dispatchers.IO) { CalendarSetup.fixTile(context, tile) }
            app.store.replaceTile(fixed)
        }
    }
    val event = upcoming.getOrNull(index)
    val interaction = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(widgetTwoLineHeight())
            .pointerInput(upcoming.size) {
                // Horizontal swipe steps the agenda once it passes 60dp
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        if (abs(drag) > 60.dp.toPx()) {
                            // A negative total means the finger moved left, which steps to the
                            // next event.
                            val next = if (drag < 0f) index + 1 else index - 1
                            // Steps past either end are ignored, and `tick` runs only when the
                            // index actually moves.
                            if (next in upcoming.indices) {
                                index = next
                                tick()
                            }
                        }
                    },
                    onHorizontalDrag = { change, delta -> drag += delta; change.consume() },
                )
            }
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = {
                    val picked = upcoming.getOrNull(index)
                    when {
                        // The result isn't handled here. `permitted` is read again from
                        // `CalendarSource.hasPermission` on each composition.
                        !permitted -> permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                        picked != null -> CalendarSource.open(context, picked, tile.app)
                        else -> onAdd()
                    }
                },
                onLongClick = onLongPress,
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            when {
                !permitted -> T(stringResource(R.string.calendar_permission), size = typography.title,
                    color = colors.dim, maxLines = 2)
                event == null -> T(stringResource(R.string.calendar_none), size = typography.title,
                    color = colors.dim, maxLines = 2)
                else -> {
                    T(event.title, maxLines = 1)
                    Small(
                        whenString(event, now) +
                            if (upcoming.size > 1) "   ${index + 1}/${upcoming.size}" else "",
                        maxLines = 1,
                    )
                }
            }
        }
        // The add button. Hidden without permission — without it the click asks for permission.
        if (permitted) {
            T(
                "+",
                size = typography.tile,
                align = TextAlign.End,
                modifier = Modifier
                    .noRippleClickable { CalendarSource.newEvent(context, tile.app) }
                    .padding(start = 24.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            )
        }
    }
}

/**
 * The agenda of one calendar widget — today and tomorrow, one event per line, with rows
 * to open the linked app or to add an event.
 */
@Composable
fun AgendaScreen(nav: Nav, app: App, tileId: String) {
    val context = LocalContext.current
    val type = LocalTypo.current
    val colors = LocalColors.current
    // Read from the current store snapshot. A tile of another type counts as missing.
    val tile = app.store.state.value.allTiles.find { it.id == tileId } as? CalendarTile
    BackHandler { nav.pop() }
    // Gone from the config — back to the feed
    if (tile == null) {
        nav.pop()
        // Returning stops the rest of the screen from composing without a tile.
        return
    }
    val now = rememberNow()
    // Keyed on the minute rather than the millisecond, so the provider isn't queried
    // again on every change of `now`.
    val events by produceState(emptyList<EventInfo>(), tile.calendarIds, now / 60_000) {
        value = withContext(Dispatchers.IO) { AgendaEventsQuery(context, tile).load() }
    }
    fun startOfDay(calendar: Calendar, time: Long): Long {
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
    val day = Calendar.getInstance()
    val start = startOfDay(day, now)
    // With `start` at today's local midnight, these mark the next two midnights (a day may be
    // 23 or 25 hours long when the clocks change).
    val tomorrowAt = day.apply { add(Calendar.DATE, 1) }.timeInMillis
    val dayAfterAt = day.apply { add(Calendar.DATE, 1) }.timeInMillis
    // Today: everything overlapping the day. Tomorrow: what begins on the next day.
    val today = events.filter { it.begin < tomorrowAt && it.end > start }
    // Requiring a begin on or after tomorrow's midnight keeps the two lists disjoint. An event
    // that starts today and runs into tomorrow appears only under today.
    val tomorrow = events.filter { it.begin < dayAfterAt && it.end > tomorrowAt && it.begin >= tomorrowAt }

    Page {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenTitle(title = stringResource(R.string.widget_calendar), onBack = { nav.pop() })
            TextRow(
                text = stringResource(R.string.agenda_open),
                size = type.title,
                onClick = { CalendarSource.openApp(context, tile.app) },
            )
            TextRow(
                text = stringResource(R.string.agenda_new_event),
                size = type.title,
                onClick = { CalendarSource.newEvent(context, tile.app) },
            )
            Rule()
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            ) {
                listOf(R.string.calendar_today to today, R.string.calendar_tomorrow to tomorrow).forEach { (titleRes, list) ->
                    item { AgendaLabelItem(titleRes, colors)(this) }
                    // An empty day still gets its header and a placeholder line.
                    if (list.isEmpty()) item(content = CalendarEmptyItem)
                    items(
                        list.size,
                        key = { "$titleRes-${list[it].id}-${list[it].begin}" },
                    ) { i -> AgendaItemContent(list, now, context, tile)(this, i) }
                }
            }
        }
    }
}

/**
 * Which app and calendars the slot uses. Without permission it is asked for on entry,
 * and a permission row sits above the list. On "OK" the existing slot's settings
 * change, or a new widget is added to the feed.
 */
@Composable
fun CalendarSetupScreen(nav: Nav, app: App, tileId: String?) {
    val context = LocalContext.current
    val colors = LocalColors.current
    BackHandler { nav.pop() }
    val existing = tileId?.let { id -> app.store.state.value.allTiles.find { it.id == id } as? CalendarTile }

    var granted by remember { mutableStateOf(CalendarSource.hasPermission(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on `Unit`, so permission is asked once on entry and not on every recomposition. A
    // grant updates `granted`, which reloads the calendars below.
    LaunchedEffect(Unit) {
        if (!granted) launcher.launch(Manifest.permission.READ_CALENDAR)
    }
    val calendars by produceState(emptyList<CalendarInfo>(), granted) {
        value = withContext(Dispatchers.IO) { loadCalendars(context) }
    }
    // A new slot starts with every calendar ticked once the list is loaded, unless
    // something is already selected. An existing slot keeps its own set.
    val selectedState = remember {
        mutableStateOf(existing?.calendarIds?.toSet() ?: emptySet<Long>())
    }
    var selected by selectedState
    LaunchedEffect(calendars) {
        // The first run sees the empty initial list and selects nothing. Ticking everything waits
        // for the loaded calendars and never overwrites a selection already made.
        if (existing == null && selected.isEmpty()) {
            selected = calendars.map { it.id }.toSet()
        }
    }
    val apps = remember { CalendarSource.calendarApps(context) }
    // The existing slot's app, or the default calendar app for a new slot
    val linkedState = remember { mutableStateOf(existing?.app ?: CalendarSource.defaultApp(context)) }
    var linked by linkedState

    Page {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenTitle(
                title = stringResource(R.string.widget_calendar),
                onBack = { nav.pop() },
                trailing = stringResource(R.string.action_ok),
                onTrailing = {
                    val ids = selected.toList()
                    if (existing != null) app.store.replaceTile(existing.copy(calendarIds = ids, app = linked))
                    else app.store.addTile(CalendarTile(calendarIds = ids, app = linked))
                    nav.pop()
                },
            )
            if (!granted) {
                TextRow(
                    text = stringResource(R.string.calendar_permission),
                    onClick = { launcher.launch(Manifest.permission.READ_CALENDAR) },
                )
                Rule()
            }
            LazyColumn(
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            ) {
                item { CalendarOpensWithItem(colors)(this) }
                // The prefix keeps app rows' keys apart from the calendar rows' keys in the same
                // list.
                items(apps.size, key = { "app-${apps[it].first}" }) { i -> PairItemContent(apps, linkedState)(this, i) }
                item { CalendarDefaultAppItem(linkedState)(this) }
                item { CalendarChooseItem(colors)(this) }
                items(calendars.size, key = { calendars[it].id }) { i -> CalendarItemContent(calendars, selectedState)(this, i) }
            }
        }
    }
}

/** The calendar ids ticked on the setup screen. */
internal fun calendarSetupSelectedIds(selected: MutableState<Set<Long>>): Set<Long> = selected.value

/** The package of the app chosen on the setup screen; "" is the default app. */
internal fun calendarSetupChosenApp(chosenApp: MutableState<String>): String = chosenApp.value
