/*
 * Adds one clickable row to a lazy list. Clicking it stores a new BookTile through app.store and
 * then calls nav.pop().
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.BookTile

object BookWidgetItem {

    /**
     * Emits exactly one item, with its title and description read from string resources.
     */
    fun LazyListScope.Content(app: App, nav: Nav) {
        item {
            TextRow(
                text = stringResource(R.string.widget_book),
                secondary = stringResource(R.string.widget_book_desc),
                onClick = {
                    app.store.addTile(BookTile())
                    nav.pop()
                }
            )
        }
    }
}
