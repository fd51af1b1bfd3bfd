package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.books.Book
import com.syvefen.readerslauncher.books.BookSlot

private fun loadChapterBook(app: App, slot: BookSlot): Book? {
    return try {
        app.books.book(slot)
    } catch (e: Throwable) {
        null
    }
}
