package com.syvefen.readerslauncher.widgets

internal class PairItemContentType(private val contentType: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    /**
     * Content type comes from the item at the index, not the index itself.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
