/*
 * Stand-in: the companion apps' content providers (dictionary, books, notes, mindful bell,
 * recorder, night filter), serving the contracts written at the top of the launcher's bridges
 * (widgets/Littre.kt, widgets/Readers*.kt). Each keeps its app's state, changes it on the calls and
 * notifies its URI; it answers only while its app's package is installed, as a missing app has no
 * provider. The food log has no provider: its package and activity are all it needs.
 */
package com.syvefen.readerslauncher.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.syvefen.readerslauncher.widgets.ReadersBooks
import com.syvefen.readerslauncher.widgets.ReadersMindful
import com.syvefen.readerslauncher.widgets.ReadersNight
import com.syvefen.readerslauncher.widgets.ReadersNotes
import com.syvefen.readerslauncher.widgets.ReadersRecorder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import org.robolectric.Robolectric

object CompanionApps {
    lateinit var littre: LittreApp
    lateinit var books: BooksApp
    lateinit var notes: NotesApp
    lateinit var mindful: MindfulApp
    lateinit var recorder: RecorderApp
    lateinit var night: NightApp

    fun install() {
        littre = Robolectric.setupContentProvider(LittreApp::class.java, "org.example.littre.provider")
        books = Robolectric.setupContentProvider(BooksApp::class.java, ReadersBooks.URI.authority)
        notes = Robolectric.setupContentProvider(NotesApp::class.java, ReadersNotes.URI.authority)
        mindful = Robolectric.setupContentProvider(MindfulApp::class.java, ReadersMindful.URI.authority)
        recorder = Robolectric.setupContentProvider(RecorderApp::class.java, ReadersRecorder.URI.authority)
        night = Robolectric.setupContentProvider(NightApp::class.java, ReadersNight.URI.authority)
    }
}

/** A companion app's provider: rows by URI, calls that answer ok, a change notice on [uri]. */
abstract class CompanionProvider(private val pkg: String, val uri: Uri) : ContentProvider() {
    protected val now get() = System.currentTimeMillis()
    private val live get() = runCatching { context!!.packageManager.getPackageInfo(pkg, 0) }.isSuccess
    abstract fun rows(uri: Uri, args: Array<String>?): List<Map<String, Any?>>
    open fun act(method: String, arg: String?): Boolean = false
    fun changed(u: Uri = uri) = context!!.contentResolver.notifyChange(u, null)

    override fun onCreate() = true
    override fun query(u: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor? {
        if (!live) return null
        val rows = rows(u, args)
        val names = cols ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(names).apply {
            rows.forEach { r -> addRow(names.map { r[it].let { v -> if (v is Boolean) (if (v) 1 else 0) else v } }) }
        }
    }
    /**
     * When the package is missing this returns null, while the platform's ContentResolver.call
     * throws IllegalArgumentException for an authority that has no provider.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!live) return null
        val ok = act(method, arg)
        if (ok) changed()
        return Bundle().apply { putBoolean("ok", ok) }
    }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, values: ContentValues?): Uri? = null
    override fun delete(u: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(u: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}

/** The dictionary: a word a day, taken in turn from its words by the asked day ("day = ?"). */
class LittreApp : CompanionProvider("org.example.littre", Uri.parse("content://org.example.littre.provider/word_of_day")) {
    var words = listOf(
        listOf("LIRE", "v. a.", "Suivre des yeux ce qui est écrit, en connaître le sens."),
        listOf("LIVRE", "s. m.", "Assemblage de feuilles imprimées, cousues ensemble."),
        listOf("VEILLE", "s. f.", "Le temps où l'on ne dort pas, la nuit surtout."),
    )
    override fun rows(uri: Uri, args: Array<String>?) =
        listOf(words[(LocalDate.parse(args!![0]).toEpochDay() % words.size).toInt()])
            .map { (w, n, t) -> mapOf("word" to w, "nature" to n, "text" to t) }
}

class BooksApp : CompanionProvider("com.syvefen.readersbooks", ReadersBooks.URI) {
    var books = listOf<ReadersBooks.Book>()
        set(v) { field = v; changed() }
    override fun rows(uri: Uri, args: Array<String>?) =
        books.map { mapOf("id" to it.id, "title" to it.title, "progress" to it.progress) }
}

class NotesApp : CompanionProvider("com.syvefen.readersnotes", ReadersNotes.URI) {
    var notes = listOf<ReadersNotes.Note>()
        set(v) { field = v; changed() }
    override fun rows(uri: Uri, args: Array<String>?) =
        notes.map { mapOf("id" to it.id, "title" to it.title, "preview" to it.preview) }
}

/** The bell: an interval rings every so many minutes from its start; a period ends after its minutes. */
class MindfulApp : CompanionProvider("com.syvefen.readersmindful", ReadersMindful.URI) {
    private var intervalMin = 0
    private var intervalFrom = 0L
    private var periodMin = 0
    private var periodFrom = 0L
    override fun rows(uri: Uri, args: Array<String>?): List<Map<String, Any?>> {
        val every = intervalMin * 60_000L
        val rang = if (intervalFrom > 0) ((now - intervalFrom) / every).toInt() else 0
        val ends = periodFrom + periodMin * 60_000L
        return listOf(mapOf(
            "interval_running" to (intervalFrom > 0), "interval_min" to intervalMin,
            "next_bell_at" to intervalFrom + (rang + 1) * every, "rang" to rang,
            "period_running" to (periodFrom > 0 && now < ends), "period_min" to periodMin,
            "period_started_at" to periodFrom, "period_ends_at" to ends,
        ))
    }
    override fun act(method: String, arg: String?): Boolean {
        when (method) {
            "start_interval" -> { intervalMin = arg!!.toInt(); intervalFrom = now }
            "stop_interval" -> intervalFrom = 0L
            "start_period" -> { periodMin = arg!!.toInt(); periodFrom = now }
            "stop_period" -> periodFrom = 0L
            else -> return false
        }
        return true
    }
}

/** The recorder: toggle records and, on stop, keeps the recording (newest first); one plays at a time. */
class RecorderApp : CompanionProvider("com.syvefen.readersrecorder", ReadersRecorder.URI) {
    var recordings = listOf<ReadersRecorder.Rec>()
        set(v) { field = v; changed(ReadersRecorder.RECORDINGS) }
    private var startedAt = 0L
    private var pausedAt = 0L
    private var playId = ""
    private var playing = false
    private var position = 0L
    private var playAt = 0L

    /** Paused from the app's own screen. */
    fun pause() { pausedAt = now; changed() }

    override fun rows(uri: Uri, args: Array<String>?): List<Map<String, Any?>> {
        if (uri == ReadersRecorder.RECORDINGS) return recordings.map {
            mapOf("id" to it.id, "title" to it.title, "when_label" to it.whenLabel, "duration_ms" to it.durationMs)
        }
        val last = recordings.firstOrNull()
        return listOf(mapOf(
            "recording" to (startedAt > 0), "paused" to (pausedAt > 0),
            "elapsed_ms" to if (startedAt > 0) (if (pausedAt > 0) pausedAt else now) - startedAt else 0L,
            "count" to recordings.size, "last_id" to (last?.id ?: ""), "last_title" to (last?.title ?: ""),
            "last_duration_ms" to last?.durationMs,
            "play_id" to playId, "playing" to playing, "position_ms" to position, "play_at" to playAt,
            "play_duration_ms" to recordings.firstOrNull { it.id == playId }?.durationMs,
        ))
    }
    override fun act(method: String, arg: String?): Boolean {
        when {
            method == "toggle" && startedAt > 0 -> {
                val label = SimpleDateFormat("EEE HH:mm").format(Date(startedAt))
                recordings = listOf(ReadersRecorder.Rec("${recordings.size + 1}", label, label, now - startedAt)) + recordings
                startedAt = 0L; pausedAt = 0L
            }
            method == "toggle" -> startedAt = now
            method == "toggle_play" && arg == playId && playing -> { position += now - playAt; playing = false }
            method == "toggle_play" && recordings.any { it.id == arg } -> {
                if (arg != playId) { playId = arg!!; position = 0L }
                playAt = now; playing = true
            }
            else -> return false
        }
        return true
    }
}

/** The night filter: on/off and a dim level in steps of 25; neither acts until it is allowed. */
class NightApp : CompanionProvider("com.syvefen.readersnight", ReadersNight.URI) {
    var on = false
    var allowed = true
    var dim = 0
    override fun rows(uri: Uri, args: Array<String>?) =
        listOf(mapOf("on" to on, "allowed" to allowed, "can_dim" to true, "dim" to dim))
    override fun act(method: String, arg: String?): Boolean {
        if (!allowed) return false
        when (method) {
            "toggle" -> on = !on
            "cycle_dim" -> dim = (dim + 25) % 100
            else -> return false
        }
        return true
    }
}
