package com.syvefen.readerslauncher.widgets

import android.content.Context

// Loads the device's calendars for the setup screen.
internal suspend fun loadCalendars(context: Context): List<CalendarInfo> = CalendarSource.calendars(context)
