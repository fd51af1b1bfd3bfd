package com.syvefen.readerslauncher.widgets

import android.content.Context
import com.syvefen.readerslauncher.data.CalendarTile

/** A calendar of the device. */
data class CalendarInfo(val id: Long, val name: String, val account: String)

/** The device's calendar provider. */
object CalendarSource {
    fun hasPermission(ctx: Context): Boolean = false

    fun calendars(ctx: Context): List<CalendarInfo> = emptyList()

    fun upcoming(ctx: Context, ids: List<Long>, limit: Int = 20): List<EventInfo> = emptyList()

    fun open(ctx: Context, e: EventInfo, app: String) {}

    fun openApp(ctx: Context, app: String) {}

    fun newEvent(ctx: Context, app: String) {}

    /** Apps that open calendar events, as (package, label). */
    fun calendarApps(ctx: Context): List<Pair<String, String>> = emptyList()

    fun defaultApp(ctx: Context): String = ""
}

object CalendarSetup {
    /** [tile] with its calendar keys bound to this device's calendar ids. */
    suspend fun fixTile(ctx: Context, tile: CalendarTile): CalendarTile = tile
}
