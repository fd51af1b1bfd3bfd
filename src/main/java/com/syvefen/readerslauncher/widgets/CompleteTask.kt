/*
 * Marks a task done on the IO dispatcher; if that fails, the task is opened in its source instead.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeTask(
    source: TaskSource,
    listId: String,
    t: TaskSource.Task,
    tasks: MutableState<List<TaskSource.Task>?>,
    scope: CoroutineScope,
    error: MutableState<Boolean>,
) {
    val done = withContext(Dispatchers.IO) { source.completeTask(listId, t) }
    if (done) {
        // Drops the task by id before reloading, so it vanishes at once; a null list stays null.
        tasks.value = tasks.value?.filter { it.id != t.id }
        reload(source, scope, listId, tasks, error)
    } else {
        source.openTask(listId, t)
    }
}
