/*
 * Adapts a content-type function over chapter items to a lookup by list position.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.books.Book

internal class ChapterContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<IndexedValue<Book.Chapter>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Passes the whole IndexedValue, not only the chapter.
        return contentType(items[index])
    }
}
