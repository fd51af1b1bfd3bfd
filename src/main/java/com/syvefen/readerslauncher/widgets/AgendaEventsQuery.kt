/*
 * Loads upcoming events for the calendars chosen on a calendar tile by passing the tile's calendar
 * ids to CalendarSource.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import com.syvefen.readerslauncher.data.CalendarTile

internal class AgendaEventsQuery(
    private val context: Context,
    private val tile: CalendarTile
) {
    fun load(): List<EventInfo> = CalendarSource.upcoming(context, tile.calendarIds, 200)
}
