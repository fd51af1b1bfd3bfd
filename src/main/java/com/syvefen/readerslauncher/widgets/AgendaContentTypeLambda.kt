/*
 * Adapts a per-event content-type function into a lookup by list index over the given events.
 */
package com.syvefen.readerslauncher.widgets

private class AgendaContentTypeLambda(
    private val contentType: (EventInfo) -> Any?,
    private val items: List<EventInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
