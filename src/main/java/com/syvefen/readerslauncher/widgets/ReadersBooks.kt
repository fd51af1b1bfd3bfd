package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** Bridge to the companion reading app's books. */
object ReadersBooks {
    val URI: Uri = Uri.parse("content://com.syvefen.readersbooks.launcher/books")
    data class Book(val id: String, val title: String, val progress: Int)
    fun isInstalled(ctx: Context): Boolean = false
    fun all(ctx: Context): List<Book> = emptyList()
    fun open(ctx: Context, book: Book?) {}
}
