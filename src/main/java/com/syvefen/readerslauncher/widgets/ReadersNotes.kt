package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** Bridge to the companion notes app. */
object ReadersNotes {
    val URI: Uri = Uri.parse("content://com.syvefen.readersnotes.launcher/notes")
    data class Note(val id: String, val title: String, val preview: String)
    fun isInstalled(ctx: Context): Boolean = false
    fun notes(ctx: Context): List<Note> = emptyList()
    fun open(ctx: Context, id: String?) {}
}
