/*
 * Shows the tiles of the store's current page as a drag-reorderable list and writes each new order
 * back into the store. The home state and current page are collected as Compose state, so any
 * store change recomposes the list. Each row's label comes from the app label, the category name,
 * or a dash plus a localized widget name. Both the back gesture and the title's back action pop
 * navigation. When there is more than one page, a row lets the user cycle through them.
 */
package com.syvefen.readerslauncher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.AttentionTile
import com.syvefen.readerslauncher.data.BookTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.FoodTile
import com.syvefen.readerslauncher.data.ListenTile
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.NightTile
import com.syvefen.readerslauncher.data.NotesTile
import com.syvefen.readerslauncher.data.RecorderTile
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.data.WordTile

// Full-screen list for reordering the tiles of the current page.
@Composable
fun ArrangeScreen(nav: Nav, app: App) {
	// Because this is collected as state, the store update made by onReorder below recomposes the
	// screen with the new order.
	val home by app.store.state.collectAsState()
	BackHandler { nav.pop() }

	// The names are resolved here in the composable body, and the label lambda only looks them up
	// by key.
	val widgetNames = mapOf(
		"clock" to stringResource(R.string.widget_clock),
		"weather" to stringResource(R.string.widget_weather),
		"calendar" to stringResource(R.string.widget_calendar),
		"tasks" to stringResource(R.string.widget_tasks),
		"word" to stringResource(R.string.widget_word),
		"book" to stringResource(R.string.widget_book),
		"notes" to stringResource(R.string.widget_notes),
		"mindful" to stringResource(R.string.widget_mindful),
		"recorder" to stringResource(R.string.widget_recorder),
		"food" to stringResource(R.string.widget_food),
		"night" to stringResource(R.string.widget_night),
		"attention" to stringResource(R.string.widget_attention),
		"listen" to stringResource(R.string.widget_listen),
	)

	Page {
		Column(Modifier.fillMaxSize()) {
			ScreenTitle(stringResource(R.string.menu_arrange), { nav.pop() })
			// onReorder captures this value, so a reorder is written to the page currently on
			// screen.
			val currentPage by app.store.currentPage.collectAsState()
			val pageTiles = home.page(currentPage)

			// Tapping wraps around the pages: with 3 pages on index 2, (2 + 1) % 3 = 0 goes back
			// to the first page, while the text shows index + 1, so index 0 reads as 1 of 3.
			if (home.pageCount > 1) {
				TextRow(
					stringResource(R.string.page_n_of_m, currentPage + 1, home.pageCount),
					secondary = stringResource(R.string.page_tap_next),
					size = LocalTypo.current.title,
				) { app.store.setPage((currentPage + 1) % home.pageCount) }
			}

			// This is the number of cells taken by this page's tiles, shown against app.pageCells;
			// the fill line is hidden when pageCells is 0 or less.
			val used = pageTiles.sumOf { tileCells(it) }
			if (app.pageCells > 0) {
				Small(
					stringResource(R.string.arrange_fill, used, app.pageCells),
					Modifier.padding(horizontal = rowPadH).padding(top = 8.dp),
				)
			}
			Small(stringResource(R.string.arrange_hint), Modifier.padding(horizontal = rowPadH, vertical = 10.dp))

			// Rows are keyed by tile id so they keep their identity while moving. onReorder passes
			// the new list to withPage inside store.update, which replaces only the current page's
			// tiles.
			ReorderableList(
				items = pageTiles,
				key = { it.id },
				label = { tile: Tile ->
					when (tile) {
						is AppTile -> labelFor(home, app, tile.app)
						is CategoryTile -> tile.name
						is ClockTile -> "— ${widgetNames["clock"]}"
						is WordTile -> "— ${widgetNames["word"]}"
						is BookTile -> "— ${widgetNames["book"]}"
						is NotesTile -> "— ${widgetNames["notes"]}"
						is MindfulTile -> "— ${widgetNames["mindful"]}"
						is RecorderTile -> "— ${widgetNames["recorder"]}"
						is FoodTile -> "— ${widgetNames["food"]}"
						is NightTile -> "— ${widgetNames["night"]}"
						is AttentionTile -> "— ${widgetNames["attention"]}"
						is ListenTile -> "— ${widgetNames["listen"]}"
						is WeatherTile -> "— ${widgetNames["weather"]}"
						is CalendarTile -> "— ${widgetNames["calendar"]}"
						is TasksTile -> "— ${widgetNames["tasks"]} · ${tile.listTitle}"
						is AppWidgetTile -> "— ${tile.label}"
					}
				},
				onReorder = { reordered ->
					app.store.update { it.withPage(currentPage, reordered) }
				},
				modifier = Modifier.weight(1f),
			)
		}
	}
}
