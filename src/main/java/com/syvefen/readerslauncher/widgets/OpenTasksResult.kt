package com.syvefen.readerslauncher.widgets

/** Fetch a list's open tasks, capturing any failure as a failed Result. */
suspend fun openTasksResult(
    source: TaskSource,
    listId: String,
): Result<List<TaskSource.Task>> = runCatching { source.loadTasks(listId) }
