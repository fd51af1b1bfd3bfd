/*
 * Turns a per-item content type function into a per-index lookup over items.
 */
package com.syvefen.readerslauncher.ui

class ItemContentTypeLookup(
    private val contentType: ((item: Any) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
