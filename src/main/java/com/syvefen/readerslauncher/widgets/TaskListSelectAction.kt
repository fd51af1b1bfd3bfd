/*
 * Click handler that stores the chosen task list and its source on a tasks tile, then pops the
 * navigation stack.
 */
package com.syvefen.readerslauncher.widgets

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.ui.Nav

internal class TaskListSelectAction(
    val tileId: String?,
    val app: App,
    val list: TaskSource.TaskList,
    val source: TaskSource,
    val nav: Nav
) : () -> Unit {

    override fun invoke() {
        // Update the tile being edited, or add a new one if there is none.
        val tile = tileId?.let { id ->
            app.store.state.value.allTiles.firstOrNull { it.id == id } as? TasksTile
        }
        if (tile != null) {
            app.store.replaceTile(
                tile.copy(
                    listId = list.id,
                    listTitle = list.title,
                    source = source.id
                )
            )
        } else {
            app.store.addTile(
                TasksTile(
                    listId = list.id,
                    listTitle = list.title,
                    source = source.id
                )
            )
        }
        // Runs after either branch, so the screen closes whether the tile was replaced or added.
        nav.pop()
    }
}
