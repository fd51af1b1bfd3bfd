/*
 * Adapts a key function over chapter items to a lookup by list position, passing the whole
 * IndexedValue.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.books.Book

internal class ChapterKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<IndexedValue<Book.Chapter>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
