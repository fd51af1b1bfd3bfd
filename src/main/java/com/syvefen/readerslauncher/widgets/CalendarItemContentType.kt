/*
 * Turns a per-calendar content-type function into the index lookup lazy lists take.
 */
package com.syvefen.readerslauncher.widgets

internal class CalendarItemContentType(private val contentType: (CalendarInfo) -> Any, private val items: List<CalendarInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
