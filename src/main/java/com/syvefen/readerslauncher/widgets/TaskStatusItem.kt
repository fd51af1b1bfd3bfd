/*
 * Renders the status text above a source's task lists: a prompt to pick a list, an offline note
 * while the error flag is set, and a no-lists note when the loaded lists are empty. Both notes
 * read shared state, so they appear and disappear as that state changes.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.ReaderColors
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

internal class TaskStatusItem(
    val source: TaskSource,
    val colors: ReaderColors,
    val error: MutableState<Boolean>,
    val lists: MutableState<List<TaskSource.TaskList>?>
) {

    @Composable
    fun LazyItemScope.Content() {
        val res =
            if (source is TasksOrgSource && !source.apiAvailable) {
                R.string.tasks_choose_list_legacy
            } else {
                R.string.tasks_choose_list
            }
        Small(
            text = stringResource(res),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
            maxLines = 4
        )
        if (error.value) {
            Small(
                text = stringResource(R.string.tasks_offline),
                color = colors.dim,
                modifier = Modifier.padding(horizontal = rowPadH, vertical = 6.dp)
            )
        }
        // A null lists value shows nothing here. Only a non-null empty list shows the no-lists
        // note.
        if (lists.value?.isEmpty() == true) {
            Small(
                text = stringResource(R.string.tasks_no_lists),
                modifier = Modifier.padding(horizontal = rowPadH, vertical = 6.dp),
                maxLines = 3
            )
        }
    }
}
