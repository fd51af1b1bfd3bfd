/*
 * Maps an index to the key of that pair in items.
 */
package com.syvefen.readerslauncher.widgets

internal class PairItemKey(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
