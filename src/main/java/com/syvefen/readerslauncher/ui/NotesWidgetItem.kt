/*
 * Adds one clickable row to a lazy list. Clicking it stores a new NotesTile through app.store and
 * then calls nav.pop().
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.NotesTile

object NotesWidgetItem {

    /**
     * Emits exactly one item, with its title and description read from string resources.
     */
    fun LazyListScope.Content(app: App, nav: Nav) {
        item {
            TextRow(
                text = stringResource(R.string.widget_notes),
                secondary = stringResource(R.string.widget_notes_desc),
                onClick = {
                    app.store.addTile(NotesTile())
                    nav.pop()
                }
            )
        }
    }
}
