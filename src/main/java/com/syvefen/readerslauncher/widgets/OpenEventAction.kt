/*
 * Click action that opens a single event through CalendarSource, passing along the app stored on
 * the calendar tile.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import com.syvefen.readerslauncher.data.CalendarTile

internal class OpenEventAction(
    private val context: Context,
    private val event: EventInfo,
    private val tile: CalendarTile
) : () -> Unit {
    override fun invoke() {
        CalendarSource.open(context, event, tile.app)
    }
}
