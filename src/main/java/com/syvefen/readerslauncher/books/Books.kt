package com.syvefen.readerslauncher.books

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** A book opened into a side slot: its [title], the imported [file], and the reading position. */
@Serializable
data class BookSlot(val title: String, val file: String, val chapter: Int = 0, val offset: Int = 0)

/** A parsed book: chapters of plain text. */
class Book(val title: String, val chapters: List<Chapter>) {
    class Chapter(val title: String, val text: String)
}

/** The two side slots' books and apps, kept on disk. */
class Books(private val context: Context) {
    private val current = MutableStateFlow(BooksState())
    val state: StateFlow<BooksState> = current

    fun importInto(slotIndex: Int, uri: Uri): Result<BookSlot> = Result.failure(UnsupportedBookException(uri.toString()))

    fun book(slot: BookSlot): Book = throw UnsupportedBookException(slot.file)

    fun savePosition(slotIndex: Int, chapter: Int, offset: Int) {}

    fun slotApp(i: Int): SlotApp? = current.value.apps.getOrNull(i)

    fun setSlotApp(i: Int, app: SlotApp?) {}
}
