/*
 * A composable function object usable as lazy-list item content; it ignores its scope and draws
 * one TextRow titled and described from string resources.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.WordTile

/** Picker row that adds a word tile to the home store and goes back. */
internal class WordRowItem(
    private val app: App,
    private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextRow(
            stringResource(R.string.widget_word),
            onClick = remember(app, nav) {
                    {
                        app.store.addTile(WordTile())
                        // Pop runs after addTile, so the new tile is stored before the picker
                        // leaves.
                        nav.pop()
                    }
                },
            secondary = stringResource(R.string.widget_word_desc),
        )
    }
}
