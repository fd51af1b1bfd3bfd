package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Bridge to the companion reading app's books.
 *
 * Contract: package com.syvefen.readersbooks; [URI] gives the columns id, title, progress (percent
 * read) in the app's order. Open: ACTION_VIEW of [URI]/id in the app; no book: the app.
 */
object ReadersBooks {
    private const val PKG = "com.syvefen.readersbooks"
    val URI: Uri = Uri.parse("content://com.syvefen.readersbooks.launcher/books")
    data class Book(val id: String, val title: String, val progress: Int)
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun all(ctx: Context): List<Book> =
        companionRows(ctx, URI, arrayOf("id", "title", "progress")) { Book(it.getString(0), it.getString(1), it.getInt(2)) }
    fun open(ctx: Context, book: Book?) =
        startCompanion(ctx, PKG, book?.let { Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(URI, it.id)) })
}
