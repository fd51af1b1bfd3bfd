/*
 * Fetches the book for a slot, turning any exception thrown while loading into a failed Result.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.books.Book
import com.syvefen.readerslauncher.books.BookSlot

internal suspend fun loadBook(app: App, slot: BookSlot): Result<Book> =
    runCatching { app.books.book(slot) }
