/*
 * Stand-in: the content provider of a task app (Tasks.org, OpenTasks) in the OpenTasks shape that
 * widgets/TaskSource.kt reads: `tasklists` and `tasks` kept in SQLite, queried, inserted and
 * updated (`tasks/<_id>`) with parameters; a task for a list it doesn't hold is refused. Every
 * change notifies the changed URI.
 */
package com.syvefen.readerslauncher.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric

/**
 * Keeps task lists and tasks in an in-memory SQLite database with foreign keys enabled, so a task
 * whose list_id names no stored list fails to insert and insert returns null. Successful inserts
 * and updates notify the URI they were given, and a `tasks/<_id>` update matches only that row.
 * install seeds each authority by inserting two lists and then three tasks that use the returned
 * list ids.
 */
class TaskAppProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null).apply { setForeignKeyConstraintsEnabled(true) }
        db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY, list_name TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY, list_id INTEGER NOT NULL REFERENCES tasklists(_id), title TEXT, status INTEGER DEFAULT 0)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.first().also { require(it == "tasks" || it == "tasklists") { "$uri" } }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, sortOrder ?: "_id")

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        if (id < 0) return null
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val n = if (uri.pathSegments.size > 1) db.update(table(uri), values, "_id = ?", arrayOf(uri.lastPathSegment))
        else db.update(table(uri), values, selection, args)
        if (n > 0) context!!.contentResolver.notifyChange(uri, null)
        return n
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    override fun getType(uri: Uri): String? = null

    companion object {
        const val TASKS_ORG = "org.tasks.opentasks"
        const val OPEN_TASKS = "org.dmfs.tasks"

        /** Registers one provider per task app, each holding two lists with a few open tasks. */
        fun install() {
            for (authority in listOf(TASKS_ORG, OPEN_TASKS)) {
                val p = Robolectric.buildContentProvider(TaskAppProvider::class.java)
                    .create(ProviderInfo().apply { this.authority = authority }).get()
                fun add(path: String, vararg kv: Pair<String, Any>) = p.insert(
                    Uri.parse("content://$authority/$path"),
                    ContentValues().apply { kv.forEach { (k, v) -> put(k, v.toString()) } },
                )!!.lastPathSegment!!
                val inbox = add("tasklists", "list_name" to "Inbox", "account_name" to "local")
                val reading = add("tasklists", "list_name" to "Reading", "account_name" to "local")
                add("tasks", "list_id" to inbox, "title" to "Water the plants")
                add("tasks", "list_id" to inbox, "title" to "Call the library")
                add("tasks", "list_id" to reading, "title" to "Finish chapter 3")
            }
        }
    }
}
