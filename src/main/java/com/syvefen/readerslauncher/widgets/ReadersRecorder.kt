package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** Bridge to the companion recorder app. */
object ReadersRecorder {
    val URI: Uri = Uri.parse("content://com.syvefen.readersrecorder.launcher/state")
    val RECORDINGS: Uri = Uri.parse("content://com.syvefen.readersrecorder.launcher/recordings")
    data class State(
        val recording: Boolean,
        val paused: Boolean,
        val elapsedMs: Long,
        val count: Int,
        val lastId: String,
        val lastTitle: String,
        val lastDurationMs: Long,
    )
    data class Rec(val id: String, val title: String, val whenLabel: String, val durationMs: Long)
    data class Playback(val id: String, val playing: Boolean, val positionMs: Long, val at: Long, val durationMs: Long)
    fun isInstalled(ctx: Context): Boolean = false
    fun open(ctx: Context, id: String? = null) {}
    fun toggle(ctx: Context) {}
    fun togglePlay(ctx: Context, id: String) {}
}

fun loadRecorderState(ctx: Context): ReadersRecorder.State? = null

fun loadRecs(ctx: Context): List<ReadersRecorder.Rec> = emptyList()

fun loadPlayback(ctx: Context): ReadersRecorder.Playback? = null
