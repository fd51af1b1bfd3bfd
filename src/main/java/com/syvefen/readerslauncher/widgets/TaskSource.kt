package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** A task app whose lists and tasks the tasks tile reads. */
abstract class TaskSource(protected val context: Context) {
    data class Task(val id: String, val title: String)
    data class TaskList(val id: String, val title: String, val account: String = "")

    abstract val id: String
    abstract val label: String
    abstract val isInstalled: Boolean
    abstract val ready: Boolean
    abstract val permissions: Array<String>
    abstract val observedUris: List<Uri>
    abstract fun openApp()
    abstract fun loadLists(): List<TaskList>
    abstract fun loadTasks(listId: String): List<Task>
    abstract fun completeTask(listId: String, task: Task): Boolean
    abstract fun insert(listId: String, title: String): Boolean
    abstract fun newTaskInApp(title: String)
    abstract fun openTask(listId: String, task: Task)

    companion object {
        fun all(ctx: Context): List<TaskSource> = listOf(TasksOrgSource(ctx))

        fun of(ctx: Context, id: String): TaskSource = all(ctx).firstOrNull { it.id == id } ?: all(ctx).first()
    }
}

class TasksOrgSource(context: Context) : TaskSource(context) {
    override val id = "tasks.org"
    override val label = "Tasks.org"
    override val isInstalled get() = false
    override val ready get() = false
    override val permissions = emptyArray<String>()
    override val observedUris = emptyList<Uri>()
    val apiAvailable get() = false
    fun openStore() {}
    override fun openApp() {}
    override fun loadLists(): List<TaskList> = emptyList()
    override fun loadTasks(listId: String): List<Task> = emptyList()
    override fun completeTask(listId: String, task: Task) = false
    override fun insert(listId: String, title: String) = false
    override fun newTaskInApp(title: String) {}
    override fun openTask(listId: String, task: Task) {}
}
