/*
 * Inserts a task on the IO dispatcher, treating any exception as failure. On success it increments
 * tasksChanged; otherwise it passes the title to newTaskInApp.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.widgets.TaskSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun homeScreenInsertTask(
    app: App,
    src: TaskSource,
    title: String,
    prompt: HomePrompt,
) {
    val inserted = withContext(Dispatchers.IO) {
        runCatching {
            // A prompt that is not NewTask fails this cast and takes the fallback.
            src.insert((prompt as HomePrompt.NewTask).tile.listId, title)
        }.getOrDefault(false)
    }
    if (inserted) app.tasksChanged.value++ else src.newTaskInApp(title)
}
