package com.syvefen.readerslauncher.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.AttentionTile
import com.syvefen.readerslauncher.data.BookTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.FoodTile
import com.syvefen.readerslauncher.data.Grid
import com.syvefen.readerslauncher.data.HomePage
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.ListenTile
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.NightTile
import com.syvefen.readerslauncher.data.NotesTile
import com.syvefen.readerslauncher.data.RecorderTile
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.data.WordTile
import com.syvefen.readerslauncher.widgets.AppWidgetTileView
import com.syvefen.readerslauncher.widgets.BookTileView
import com.syvefen.readerslauncher.widgets.CalendarSource
import com.syvefen.readerslauncher.widgets.CalendarTileView
import com.syvefen.readerslauncher.widgets.ClockTileView
import com.syvefen.readerslauncher.widgets.FoodLogTileView
import com.syvefen.readerslauncher.widgets.ListenTileView
import com.syvefen.readerslauncher.widgets.MindfulTileView
import com.syvefen.readerslauncher.widgets.NightTileView
import com.syvefen.readerslauncher.widgets.NotesTileView
import com.syvefen.readerslauncher.widgets.ReadersMindful
import com.syvefen.readerslauncher.widgets.RecorderTileView
import com.syvefen.readerslauncher.widgets.TaskSource
import com.syvefen.readerslauncher.widgets.TasksTileView
import com.syvefen.readerslauncher.widgets.WeatherRepo
import com.syvefen.readerslauncher.widgets.WeatherTileView
import com.syvefen.readerslauncher.widgets.WordTileView
import com.syvefen.readerslauncher.widgets.appWidgetMenuItems
import com.syvefen.readerslauncher.widgets.chooseCityLookup
import com.syvefen.readerslauncher.widgets.weatherMenuItems
import kotlinx.coroutines.launch

/**
 * Home: the current page's tiles top to bottom, the grid bar below them, and over them the open
 * menu or prompt. Vertical swipes, page swipes, double-tap and long-press on the background go to
 * the gesture handlers.
 */
@Composable
fun HomeScreen(nav: Nav, app: App) {
    val ctx = LocalContext.current
    val state by app.store.state.collectAsState()
    val page by app.store.currentPage.collectAsState()
    val settings = app.prefs.settings.collectAsState()
    val menu: HomeUi = remember { mutableStateOf(HomeMenu.Empty) }
    var pageMenu by remember { mutableStateOf(false) }
    var category by remember { mutableStateOf<CategoryTile?>(null) }
    var prompt by remember { mutableStateOf<HomePrompt?>(null) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()
    val systemDark = isSystemInDarkTheme()
    val density = LocalDensity.current
    val swipePx = with(density) { 72.dp.toPx() }
    val stillPx = with(density) { 8.dp.toPx() }
    val cellPx = with(density) { cellHeight().toPx() }
    BackHandler { menu.value = HomeMenu.Empty }

    Page {
        Column(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { homeScreenGestures(swipePx, tick, ctx, stillPx, nav, settings) }
                .pointerInput(Unit) { homeSwipeGestures(swipePx, tick, app, ctx, nav) }
                .pointerInput(systemDark) { homeTapGestures(tick, app, systemDark, settings, menu) }
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            val tiles = state.page(page)
            Column(
                Modifier.weight(1f).fillMaxWidth().onSizeChanged { app.pageCells = (it.height / cellPx).toInt() },
                verticalArrangement = Arrangement.Top,
            ) {
                if (tiles.isEmpty()) {
                    TextTile(
                        stringResource(if (state.allTiles.isEmpty()) R.string.hint_empty else R.string.hint_empty_page),
                        onClick = { pageMenu = true },
                        onLongPress = { pageMenu = true },
                    )
                }
                for (tile in tiles) key(tile.id) {
                    HomeTile(
                        tile, app, state, nav,
                        onTap = {
                            when (tile) {
                                is AppTile -> app.apps.launch(tile.app)
                                is CategoryTile -> category = tile
                                else -> {}
                            }
                        },
                        onLongPress = { menu.value = HomeMenu.ForTile(it) },
                        onPrompt = { prompt = it },
                    )
                }
            }
            state.grid?.let { grid ->
                GridBar(
                    grid, app,
                    onLongPress = { menu.value = HomeMenu.GridSlot(it) },
                    onDoubleTap = if (settings.value.doubleTapShortcuts) { ref -> menu.value = HomeMenu.Shortcuts(ref) } else null,
                )
            }
        }

        val footer = pageFooter(app, nav, state, page)
        when (val m = menu.value) {
            is HomeMenu.ForTile -> TextMenu(
                tileTitle(state, app, m.tile),
                tileMenuItems(m.tile, app, nav, state, page, menu) { prompt = it },
                onDismiss = { menu.value = HomeMenu.Empty },
                footer = footer,
            )
            is HomeMenu.GridSlot -> TextMenu(
                null,
                buildList {
                    add(MenuItem(stringResource(R.string.menu_change_app)) {
                        nav.push(Screen.Apps(PickMode.Single { ref ->
                            nav.pop()
                            app.store.update { it.copy(grid = (it.grid ?: Grid()).withSlot(m.index, ref)) }
                        }))
                    })
                    if (state.grid?.slot(m.index) != null) add(MenuItem(stringResource(R.string.menu_clear_slot)) {
                        app.store.update { it.copy(grid = (it.grid ?: Grid()).withSlot(m.index, null)) }
                    })
                },
                onDismiss = { menu.value = HomeMenu.Empty },
            )
            is HomeMenu.Shortcuts -> ShortcutsMenu(app, m.ref, labelFor(state, app, m.ref)) { menu.value = HomeMenu.Empty }
            HomeMenu.Empty -> {}
        }
        if (pageMenu) TextMenu(null, emptyList(), onDismiss = { pageMenu = false }, footer = footer)
        category?.let { c ->
            TextMenu(
                c.name,
                if (c.apps.isEmpty()) listOf(MenuItem(stringResource(R.string.category_empty)) {})
                else c.apps.map { ref -> MenuItem(labelFor(state, app, ref)) { app.apps.launch(ref) } },
                onDismiss = { category = null },
            )
        }

        when (val p = prompt) {
            is HomePrompt.NewTask -> TextPrompt(
                stringResource(R.string.tasks_new_prompt),
                onDone = { text ->
                    prompt = null
                    scope.launch { homeScreenInsertTask(app, TaskSource.of(ctx, p.tile.source), text, p) }
                },
                onCancel = { prompt = null },
            )
            is HomePrompt.City -> TextPrompt(
                stringResource(R.string.weather_city_prompt),
                onDone = { text ->
                    prompt = null
                    scope.launch {
                        WeatherRepo.get(ctx).chooseCityLookup(text) { place ->
                            if (place != null) app.store.replaceTile(p.tile.copy(place = place))
                        }
                    }
                },
                onCancel = { prompt = null },
            )
            is HomePrompt.Minutes -> TextPrompt(
                stringResource(if (p.mode == "interval") R.string.mindful_every_prompt else R.string.mindful_minutes_prompt),
                initial = (if (p.mode == "interval") p.tile.intervalMin else p.tile.durationMin).toString(),
                keyboardType = KeyboardType.Number,
                onDone = { text ->
                    prompt = null
                    val min = text.toIntOrNull()?.takeIf { it > 0 }
                    if (min != null) {
                        if (p.mode == "interval") {
                            app.store.replaceTile(p.tile.copy(intervalMin = min))
                            ReadersMindful.startInterval(ctx, min)
                        } else {
                            app.store.replaceTile(p.tile.copy(durationMin = min))
                            ReadersMindful.startPeriod(ctx, min)
                        }
                    }
                },
                onCancel = { prompt = null },
            )
            is HomePrompt.Rename -> TextPrompt(
                stringResource(R.string.menu_rename),
                initial = labelFor(state, app, p.ref),
                onDone = { text ->
                    prompt = null
                    app.store.update { it.copy(renames = it.renames + (p.ref.key to text)) }
                },
                onCancel = { prompt = null },
            )
            null -> {}
        }
    }
}

/** One tile of Home, drawn by the view its type has. */
@Composable
fun HomeTile(
    tile: Tile,
    app: App,
    state: HomeState,
    nav: Nav,
    onTap: () -> Unit,
    onLongPress: (Tile) -> Unit,
    onPrompt: (HomePrompt) -> Unit,
) {
    val ctx = LocalContext.current
    val long = { onLongPress(tile) }
    when (tile) {
        is AppTile -> TextTile(labelFor(state, app, tile.app), onTap, long)
        is CategoryTile -> TextTile(tile.name, onTap, long)
        is AppWidgetTile -> AppWidgetTileView(tile, app, long)
        is ClockTile -> ClockTileView(long)
        is WeatherTile -> WeatherTileView(tile, app, long)
        is CalendarTile -> CalendarTileView(tile, app, long, onAdd = { CalendarSource.newEvent(ctx, tile.app) })
        is TasksTile -> TasksTileView(
            tile, app, long,
            onSetup = { nav.push(Screen.TasksSetup(tile.id)) },
            onAdd = { onPrompt(HomePrompt.NewTask(tile)) },
        )
        is WordTile -> WordTileView(nav, long)
        is BookTile -> BookTileView(long)
        is NotesTile -> NotesTileView(long)
        is MindfulTile -> MindfulTileView(tile, app, long) { mode -> onPrompt(HomePrompt.Minutes(tile, mode)) }
        is RecorderTile -> RecorderTileView(long)
        is ListenTile -> ListenTileView(long)
        is FoodTile -> FoodLogTileView(long)
        is NightTile -> NightTileView(long)
        is AttentionTile -> Column(
            Modifier
                .fillMaxWidth()
                .height(widgetTwoLineHeight())
                .combinedClickable(remember { MutableInteractionSource() }, null, onLongClick = long, onClick = {})
                .padding(horizontal = rowPadH, vertical = rowPadV),
            verticalArrangement = Arrangement.Center,
        ) {
            T(stringResource(R.string.widget_attention), maxLines = 1)
            Small(stringResource(R.string.attention_setup), maxLines = 1)
        }
    }
}

/** A text row of Home: a tap and a long-press. */
@Composable
fun TextTile(text: String, onClick: () -> Unit, onLongPress: () -> Unit) {
    T(
        text,
        Modifier
            .fillMaxWidth()
            .combinedClickable(remember { MutableInteractionSource() }, null, onLongClick = onLongPress, onClick = onClick)
            .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f),
        maxLines = 2,
    )
}

@Composable
private fun tileTitle(state: HomeState, app: App, tile: Tile): String? = when (tile) {
    is AppTile -> labelFor(state, app, tile.app)
    is CategoryTile -> tile.name
    is AppWidgetTile -> tile.label
    else -> null
}

/** The menu of [tile]: what its type offers, then moves and remove. */
@Composable
private fun tileMenuItems(
    tile: Tile, app: App, nav: Nav, state: HomeState, page: Int, menu: HomeUi, onPrompt: (HomePrompt) -> Unit,
): List<MenuItem> {
    val ctx = LocalContext.current
    val tiles = state.page(page)
    val index = tiles.indexOfFirst { it.id == tile.id }
    return buildList {
        when (tile) {
            is AppTile -> {
                add(MenuItem(stringResource(R.string.menu_shortcuts)) { menu.value = HomeMenu.Shortcuts(tile.app) })
                add(MenuItem(stringResource(R.string.menu_rename)) { onPrompt(HomePrompt.Rename(tile.app)) })
                add(MenuItem(stringResource(R.string.menu_hide)) {
                    app.store.update { it.copy(hidden = (it.hidden + tile.app).distinct()) }
                })
                add(MenuItem(stringResource(R.string.menu_app_info)) { app.apps.appInfo(tile.app) })
                add(MenuItem(stringResource(R.string.menu_uninstall)) { app.apps.uninstall(tile.app) })
            }
            is AppWidgetTile -> addAll(appWidgetMenuItems(tile, app, ctx.findActivity()))
            is CalendarTile -> {
                add(MenuItem(stringResource(R.string.agenda_open)) { nav.push(Screen.Agenda(tile.id)) })
                add(MenuItem(stringResource(R.string.menu_calendars)) { nav.push(Screen.CalendarSetup(tile.id)) })
            }
            is TasksTile -> add(MenuItem(stringResource(R.string.menu_source)) { nav.push(Screen.TasksSetup(tile.id)) })
            is MindfulTile -> add(MenuItem(stringResource(R.string.menu_edit)) { nav.push(Screen.MindfulSetup(tile.id)) })
            is WeatherTile -> addAll(weatherMenuItems(tile, app) { onPrompt(HomePrompt.City(tile)) })
            else -> {}
        }
        if (index > 0) add(MenuItem(stringResource(R.string.menu_move_up)) {
            app.store.update { it.withPage(page, it.page(page).moved(index, index - 1)) }
        })
        if (index in 0 until tiles.size - 1) add(MenuItem(stringResource(R.string.menu_move_down)) {
            app.store.update { it.withPage(page, it.page(page).moved(index, index + 1)) }
        })
        if (page > 0) add(MenuItem(stringResource(R.string.menu_move_prev_page)) {
            if (roomOn(app, ctx, page - 1, tileCells(tile))) app.store.update { it.moveToPage(tile, page, page - 1) }
        })
        if (page < state.pageCount - 1) add(MenuItem(stringResource(R.string.menu_move_next_page)) {
            if (roomOn(app, ctx, page + 1, tileCells(tile))) app.store.update { it.moveToPage(tile, page, page + 1) }
        })
        add(MenuItem(stringResource(R.string.menu_remove)) {
            if (tile is AppWidgetTile && tile.appWidgetId >= 0) app.widgetHost.deleteAppWidgetId(tile.appWidgetId)
            app.store.update { it.withPage(page, it.page(page).filter { t -> t.id != tile.id }) }
        })
    }
}

/** The footer of every Home menu: add an app, a widget, a page; remove an empty page; arrange; settings. */
@Composable
private fun pageFooter(app: App, nav: Nav, state: HomeState, page: Int): List<MenuItem> {
    val ctx = LocalContext.current
    return buildList {
        add(MenuItem(stringResource(R.string.menu_add_app)) {
            nav.push(Screen.Apps(PickMode.Single { ref ->
                nav.pop()
                addToHome(app, ctx, ref)
            }))
        })
        add(MenuItem(stringResource(R.string.menu_add_widget)) { nav.push(Screen.WidgetPicker) })
        add(MenuItem(stringResource(R.string.menu_add_page)) {
            app.store.update { it.copy(morePages = it.morePages + HomePage()) }
            app.store.setPage(app.store.state.value.pageCount - 1)
        })
        if (state.page(page).isEmpty() && state.pageCount > 1) add(MenuItem(stringResource(R.string.menu_remove_page)) {
            app.store.update { it.withoutPage(page) }
        })
        if (state.grid == null) add(MenuItem(stringResource(R.string.menu_add_grid)) { app.store.update { it.copy(grid = Grid()) } })
        add(MenuItem(stringResource(R.string.menu_arrange)) { nav.push(Screen.Arrange) })
        add(MenuItem(stringResource(R.string.menu_settings)) { nav.push(Screen.Settings) })
    }
}

/** Adds an app tile for [ref] to the current page; a toast says so when the page is full. */
fun addToHome(app: App, ctx: Context, ref: AppRef) {
    if (roomOn(app, ctx, app.store.currentPage.value, TEXT_ROW_CELLS)) app.store.addTile(AppTile(app = ref))
}

/** Whether page [page] has room for [cells] more cells; a toast says so when it hasn't. */
private fun roomOn(app: App, ctx: Context, page: Int, cells: Int): Boolean {
    val used = app.store.state.value.page(page).sumOf { tileCells(it) }
    if (app.pageCells > 0 && used + cells > app.pageCells) {
        Toast.makeText(ctx, R.string.hint_full, Toast.LENGTH_SHORT).show()
        return false
    }
    return true
}

/** This list with the item at [from] moved to [to]. */
internal fun <T> List<T>.moved(from: Int, to: Int): List<T> = toMutableList().apply { add(to, removeAt(from)) }

/** [tile] taken off page [from] and put at the end of page [to]. */
internal fun HomeState.moveToPage(tile: Tile, from: Int, to: Int): HomeState =
    withPage(from, page(from).filter { it.id != tile.id }).let { it.withPage(to, it.page(to) + tile) }

/** The home without page [i]; page 1 becomes the first page when the first goes. */
internal fun HomeState.withoutPage(i: Int): HomeState =
    if (i == 0) copy(tiles = morePages.firstOrNull()?.tiles.orEmpty(), morePages = morePages.drop(1))
    else copy(morePages = morePages.filterIndexed { n, _ -> n != i - 1 })
