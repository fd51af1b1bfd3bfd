/*
 * Fetches upcoming events from CalendarSource for the calendar ids stored on the given tile.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import com.syvefen.readerslauncher.data.CalendarTile

internal suspend fun fetchUpcomingEvents(context: Context, tile: CalendarTile): List<EventInfo> =
    CalendarSource.upcoming(context, tile.calendarIds)
