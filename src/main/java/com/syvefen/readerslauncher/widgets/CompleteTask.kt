package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeTask(
    repo: TaskSource,
    listId: String,
    t: TaskSource.Task,
    tasks: MutableState<List<TaskSource.Task>?>,
    scope: CoroutineScope,
    error: MutableState<Boolean>,
) {
    val done = withContext(Dispatchers.IO) { repo.completeTask(listId, t) }
    if (done) {
        // Drops the completed task locally at once, before the reload runs; a null list stays
        // null.
        tasks.value = tasks.value?.filter { it.id != t.id }
        reload(repo, scope, listId, tasks, error)
    } else {
        // If completing fails, the task is opened instead.
        repo.openTask(listId, t)
    }
}
