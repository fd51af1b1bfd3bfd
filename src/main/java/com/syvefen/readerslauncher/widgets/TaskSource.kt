package com.syvefen.readerslauncher.widgets

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.syvefen.readerslauncher.backup.BackupIo

/**
 * A task app whose lists and tasks the tasks tile reads, through the OpenTasks-style provider such
 * apps publish at `content://<authority>/`:
 * - `tasklists`: `_id`, `list_name`, `account_name`;
 * - `tasks`: `_id`, `list_id`, `title`, `status` (0 needs action, 1 in process, 2 completed);
 *   a task is added by an insert of `list_id` and `title`, and completed by an update of
 *   `tasks/<_id>` to status 2.
 * Each source names its app's package, authority and read/write permissions.
 */
abstract class TaskSource(
    protected val context: Context,
    private val pkg: String,
    protected val authority: String,
    val permissions: Array<String>,
) {
    data class Task(val id: String, val title: String)
    data class TaskList(val id: String, val title: String, val account: String = "")

    abstract val id: String
    abstract val label: String

    private val listsUri = Uri.parse("content://$authority/tasklists")
    private val tasksUri = Uri.parse("content://$authority/tasks")

    val isInstalled: Boolean
        get() = runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** Installed, with its permissions granted. */
    val ready: Boolean
        get() = isInstalled && permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    val observedUris: List<Uri> get() = listOf(tasksUri)

    fun openApp() {
        context.packageManager.getLaunchIntentForPackage(pkg)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun loadLists(): List<TaskList> =
        rows(listsUri, arrayOf("_id", "list_name", "account_name"), null, null) {
            TaskList(it.getString(0), it.getString(1).orEmpty(), it.getString(2).orEmpty())
        }

    /** The open tasks of list [listId]. */
    fun loadTasks(listId: String): List<Task> =
        rows(tasksUri, arrayOf("_id", "title"), "list_id = ? AND status < ?", arrayOf(listId, "2")) {
            Task(it.getString(0), it.getString(1).orEmpty())
        }

    /** False when the app didn't take the completion. */
    fun completeTask(listId: String, task: Task): Boolean = runCatching {
        context.contentResolver.update(
            Uri.withAppendedPath(tasksUri, task.id), ContentValues().apply { put("status", 2) }, null, null,
        ) > 0
    }.getOrDefault(false)

    fun insert(listId: String, title: String): Boolean =
        context.contentResolver.insert(
            tasksUri, ContentValues().apply { put("list_id", listId); put("title", title) },
        ) != null

    /** Hands [title] to the app to create the task there. */
    fun newTaskInApp(title: String) {
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, title))
    }

    fun openTask(listId: String, task: Task) {
        start(Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(tasksUri, task.id)))
    }

    private fun start(intent: Intent) {
        runCatching { context.startActivity(intent.setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    private fun <T> rows(uri: Uri, cols: Array<String>, sel: String?, args: Array<String>?, row: (Cursor) -> T): List<T> =
        checkNotNull(context.contentResolver.query(uri, cols, sel, args, null)) { "$authority unavailable" }
            .use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

    companion object {
        fun all(ctx: Context): List<TaskSource> = listOf(TasksOrgSource(ctx), OpenTasksSource(ctx))

        fun of(ctx: Context, id: String): TaskSource = all(ctx).firstOrNull { it.id == id } ?: all(ctx).first()
    }
}

/** Tasks.org: package org.tasks, provider org.tasks.opentasks, permissions org.tasks.permission.READ/WRITE_TASKS. */
class TasksOrgSource(context: Context) : TaskSource(
    context, "org.tasks", "org.tasks.opentasks",
    arrayOf("org.tasks.permission.READ_TASKS", "org.tasks.permission.WRITE_TASKS"),
) {
    override val id = "tasks.org"
    override val label = "Tasks.org"

    /** Whether the app answers on its provider (older versions don't until opened once). */
    val apiAvailable: Boolean
        get() = context.contentResolver.acquireContentProviderClient(authority)?.also { it.close() } != null

    fun openStore() = BackupIo.openStore(context, "org.tasks")
}

/** OpenTasks: package org.dmfs.tasks, provider org.dmfs.tasks, permissions org.dmfs.permission.READ/WRITE_TASKS. */
class OpenTasksSource(context: Context) : TaskSource(
    context, "org.dmfs.tasks", "org.dmfs.tasks",
    arrayOf("org.dmfs.permission.READ_TASKS", "org.dmfs.permission.WRITE_TASKS"),
) {
    override val id = "opentasks"
    override val label = "OpenTasks"
}
