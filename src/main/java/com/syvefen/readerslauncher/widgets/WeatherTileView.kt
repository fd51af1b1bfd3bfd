package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.Composable
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.ui.MenuItem
import com.syvefen.readerslauncher.ui.TextTile

@Composable
fun WeatherTileView(tile: WeatherTile, app: App, onLongPress: () -> Unit) {
    TextTile(tile.place?.name ?: "", {}, onLongPress)
}

@Composable
fun weatherMenuItems(tile: WeatherTile, app: App, onChooseCity: () -> Unit): List<MenuItem> = emptyList()
