/*
 * Loads a slot's book and turns any thrown Throwable into null.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.books.Book
import com.syvefen.readerslauncher.books.BookSlot

internal fun loadChapterBook(app: App, slot: BookSlot): Book? {
    return try {
        app.books.book(slot)
    } catch (e: Throwable) {
        null
    }
}
