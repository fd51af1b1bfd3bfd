/*
 * Renders each task list as a tappable text row showing title and account, whose tap runs a
 * selection action for the tile.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.TextRow

class TasksSetupTileItem(
    private val items: List<TaskSource.TaskList>,
    private val tileId: String?,
    private val app: App,
    private val src: TaskSource,
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val l = items[index]
        TextRow(
            text = l.title,
            secondary = l.account.takeIf { it.isNotBlank() },
            onClick =
                remember(tileId, app, l, src, nav) {
                    TaskListSelectAction(tileId, app, l, src, nav)
                },
        )
    }
}
