package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Bridge to the companion recorder app.
 *
 * Contract: package com.syvefen.readersrecorder; [URI] gives one row: recording, paused (0/1),
 * elapsed_ms, count, last_id, last_title, last_duration_ms, and the playback: play_id (empty when
 * none), playing (0/1), position_ms (as of play_at, epoch ms), play_duration_ms. [RECORDINGS]
 * gives the columns id, title, when_label, duration_ms, newest first. Calls on [URI]: toggle
 * (record / stop), toggle_play (arg: the recording's id). Open: ACTION_VIEW of [RECORDINGS]/id in
 * the app; no id: the app.
 */
object ReadersRecorder {
    private const val PKG = "com.syvefen.readersrecorder"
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
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun open(ctx: Context, id: String? = null) =
        startCompanion(ctx, PKG, id?.let { Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(RECORDINGS, it)) })
    fun toggle(ctx: Context) { companionCall(ctx, URI, "toggle") }
    fun togglePlay(ctx: Context, id: String) { companionCall(ctx, URI, "toggle_play", id) }
}

fun loadRecorderState(ctx: Context): ReadersRecorder.State? = companionRows(ctx, ReadersRecorder.URI,
    arrayOf("recording", "paused", "elapsed_ms", "count", "last_id", "last_title", "last_duration_ms")) {
    ReadersRecorder.State(it.getInt(0) != 0, it.getInt(1) != 0, it.getLong(2), it.getInt(3),
        it.getString(4), it.getString(5), it.getLong(6))
}.firstOrNull()

fun loadRecs(ctx: Context): List<ReadersRecorder.Rec> = companionRows(ctx, ReadersRecorder.RECORDINGS,
    arrayOf("id", "title", "when_label", "duration_ms")) {
    ReadersRecorder.Rec(it.getString(0), it.getString(1), it.getString(2), it.getLong(3))
}

fun loadPlayback(ctx: Context): ReadersRecorder.Playback? = companionRows(ctx, ReadersRecorder.URI,
    arrayOf("play_id", "playing", "position_ms", "play_at", "play_duration_ms")) {
    ReadersRecorder.Playback(it.getString(0), it.getInt(1) != 0, it.getLong(2), it.getLong(3), it.getLong(4))
}.firstOrNull()?.takeIf { it.id.isNotEmpty() }
