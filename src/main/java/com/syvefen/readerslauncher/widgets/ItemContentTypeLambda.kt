/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.syvefen.readerslauncher.widgets

class ItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
