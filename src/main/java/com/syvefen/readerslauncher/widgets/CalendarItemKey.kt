/*
 * Turns a per-calendar key function into an index lookup over items.
 */
package com.syvefen.readerslauncher.widgets

internal class CalendarItemKey(private val key: (CalendarInfo) -> Any, private val items: List<CalendarInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
