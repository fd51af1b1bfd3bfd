/*
 * Adds one clickable row to a lazy list. Clicking it stores a new RecorderTile through app.store
 * and then calls nav.pop().
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.RecorderTile

object RecorderWidgetItem {

    /**
     * Emits exactly one item, with its title and description read from string resources.
     */
    fun LazyListScope.Content(app: App, nav: Nav) {
        item {
            TextRow(
                text = stringResource(R.string.widget_recorder),
                secondary = stringResource(R.string.widget_recorder_desc),
                onClick = {
                    app.store.addTile(RecorderTile())
                    nav.pop()
                }
            )
        }
    }
}
