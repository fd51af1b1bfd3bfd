/*
 * Adapts a per-event key function into a lookup by list index over the given events.
 */
package com.syvefen.readerslauncher.widgets

private class AgendaKeyLambda(
    private val key: (EventInfo) -> Any?,
    private val items: List<EventInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
