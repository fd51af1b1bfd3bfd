/*
 * Draws one chapter row of a lazy list. The row shows the title, is selected when its stored
 * chapter index equals currentEntry, and opens that chapter on click.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.books.Book

internal class ChapterItemContent(
    private val items: List<IndexedValue<Book.Chapter>>,
    private val currentEntry: Int?,
    private val app: App,
    private val slotIndex: Int,
    private val nav: Nav
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // This is the index kept in the IndexedValue, which can differ from the list position.
        val chapterIndex = item.index
        TextRow(
            item.value.title,
            selected = currentEntry == chapterIndex,
            size = LocalTypo.current.title,
            onClick = remember(app, slotIndex, chapterIndex, nav) {
                ChapterOpenAction(app, slotIndex, chapterIndex, nav)
            }
        )
    }
}
