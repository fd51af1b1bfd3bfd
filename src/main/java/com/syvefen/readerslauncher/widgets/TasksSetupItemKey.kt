/*
 * Adapts an item-based key function to look items up by list index.
 */
package com.syvefen.readerslauncher.widgets

class TasksSetupItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
