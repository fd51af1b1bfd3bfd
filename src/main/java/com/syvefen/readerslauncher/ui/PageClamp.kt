package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.MutableState

/** Moves to the page holding the wanted character, clamped to the layout's pages. */
internal fun clampReaderPage(
    layout: ChapterLayout,
    wantedChar: MutableState<Int>,
    page: MutableState<Int>
) {
    val anchor = wantedChar.value
    // Needs pageCount of at least 1; pages out of range land on the first or last page.
    val newPage = layout.pageFor(anchor).coerceIn(0, layout.pageCount - 1)
    page.value = newPage
}
