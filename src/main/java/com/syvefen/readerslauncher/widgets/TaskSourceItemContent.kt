/*
 * Renders the row for one task source in a lazy list. The row is marked selected when the source
 * equals the chosen one, and shows a not-installed note when needed. Taps go to a TaskSourceAction
 * that shares the chosen and granted states.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.ReaderTypography
import com.syvefen.readerslauncher.ui.TextRow

class TaskSourceItemContent(
    val items: List<TaskSource>,
    val typo: ReaderTypography,
    val context: Context,
    val installed: MutableState<List<Pair<String, Boolean>>>,
    val chosen: MutableState<TaskSource?>,
    val granted: MutableState<Boolean>
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val source = items[index]
        // A source missing from the installed pairs counts as not installed. With duplicate ids,
        // the first pair wins.
        val isInstalled = installed.value.firstOrNull { it.first == source.id }?.second ?: false
        TextRow(
            text = source.label,
            selected = source == chosen.value,
            secondary = if (isInstalled) {
                null
            } else {
                stringResource(R.string.tasks_not_installed)
            },
            size = typo.title,
            onClick = remember(isInstalled, source, this, context) {
                TaskSourceAction(isInstalled, source, this, chosen, granted, context)
            }
        )
    }
}
