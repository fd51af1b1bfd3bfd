/*
 * Wraps a tap on a calendar tile as a no-argument function that forwards all of its captured
 * values to onCalendarTap.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import com.syvefen.readerslauncher.data.CalendarTile

private class CalendarTapAction(
    private val list: List<*>,
    private val twoRow: Boolean,
    private val pickApp: ManagedActivityResultLauncher<Intent, ActivityResult?>,
    private val context: Context,
    private val tile: CalendarTile,
    private val app: () -> Unit,
    private val calendarMode: MutableIntState
) : () -> Unit {
    /**
     * Each call passes the same captured values, so reacting to a new list, layout or tile needs a
     * new instance.
     */
    override fun invoke() {
        onCalendarTap(list, twoRow, pickApp, context, tile, app, calendarMode)
    }
}
