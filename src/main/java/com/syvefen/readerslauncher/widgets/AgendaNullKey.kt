/*
 * A key function that returns null for every event it is given.
 */
package com.syvefen.readerslauncher.widgets

private object AgendaNullKey : (EventInfo) -> Nothing? {
    override fun invoke(event: EventInfo): Nothing? = null
}
