/*
 * Renders one list row offering to grant task access. Tapping it requests the source's permissions
 * through the launcher, or opens the source's app when the source lists no permissions.
 */
package com.syvefen.readerslauncher.widgets

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.ReaderTypography
import com.syvefen.readerslauncher.ui.TextRow

internal class PermissionButtonItem(
    val typo: ReaderTypography,
    val source: TaskSource,
    val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {

    @Composable
    fun LazyItemScope.Content() {
        // Keyed on source and launcher, so the click lambda is rebuilt only when one of them
        // changes, not on every recomposition.
        val onClick = remember(source, launcher) {
            {
                if (source.permissions.isNotEmpty()) {
                    launcher.launch(source.permissions)
                } else {
                    source.openApp()
                }
            }
        }
        TextRow(
            text = stringResource(R.string.tasks_grant),
            onClick = onClick,
            size = typo.title
        )
    }
}
