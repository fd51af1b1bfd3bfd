package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readerslauncher.App

internal fun savePagePosition(
    layout: ChapterLayout,
    app: App,
    slotIndex: Int,
    page: MutableState<Int>,
    chapter: MutableState<Int>,
    wantedChar: MutableState<Int>,
) {
    // Saves the wanted character, which a new layout keeps, not the start of the page it falls on.
    // Saves nothing unless page is 0 to pageCount-1; with 5 pages, page 5 is skipped.
    if (page.value in 0 until layout.pageCount) {
        app.books.savePosition(
            slotIndex, chapter.value, wantedChar.value
        )
    }
}
