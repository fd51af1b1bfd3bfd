/*
 * Wraps one calendar tile in a single-tile HomeState, runs BackupIo.resolveCalendars on it and
 * returns the first tile of the result.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import com.syvefen.readerslauncher.backup.BackupIo
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Tile

internal suspend fun resolveFixedTile(context: Context, tile: CalendarTile): Tile =
    BackupIo.resolveCalendars(context, HomeState(listOf(tile))).tiles.first()
