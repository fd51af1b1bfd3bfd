package com.syvefen.readerslauncher.widgets

import kotlin.Result
import kotlinx.coroutines.CoroutineScope

internal class TaskListsLoader(val source: TaskSource) : suspend (CoroutineScope) -> Result<List<TaskSource.TaskList>> {

    /**
     * Any exception thrown by source.loadLists() becomes a failed Result instead of propagating.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<TaskSource.TaskList>> =
        runCatching { source.loadLists() }
}
