package com.syvefen.readerslauncher.widgets

/** Fetch a list's open tasks, capturing any failure as a failed Result. */
suspend fun openTasksResult(
    repo: TaskSource,
    listId: String,
): Result<List<TaskSource.Task>> = runCatching { repo.loadTasks(listId) }
