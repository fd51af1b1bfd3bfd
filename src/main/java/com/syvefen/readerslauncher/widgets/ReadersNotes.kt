package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Bridge to the companion notes app.
 *
 * Contract: package com.syvefen.readersnotes; [URI] gives the columns id, title, preview in the
 * app's order. Open: ACTION_VIEW of [URI]/id in the app; no id: ACTION_INSERT of [URI], a new note.
 */
object ReadersNotes {
    private const val PKG = "com.syvefen.readersnotes"
    val URI: Uri = Uri.parse("content://com.syvefen.readersnotes.launcher/notes")
    data class Note(val id: String, val title: String, val preview: String)
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun notes(ctx: Context): List<Note> =
        companionRows(ctx, URI, arrayOf("id", "title", "preview")) { Note(it.getString(0), it.getString(1), it.getString(2)) }
    fun open(ctx: Context, id: String?) = startCompanion(ctx, PKG,
        if (id == null) Intent(Intent.ACTION_INSERT, URI) else Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(URI, id)))
}
