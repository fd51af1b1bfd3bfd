/*
 * Maps an index to the content type of that (package, label) pair in items.
 */
package com.syvefen.readerslauncher.widgets

internal class PairItemContentType(private val contentType: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
