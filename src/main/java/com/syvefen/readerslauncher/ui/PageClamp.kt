package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.MutableState

/** Moves to the page holding the wanted character, clamped to the layout's pages. */
internal fun clampReaderPage(
    layout: ChapterLayout,
    wantedChar: MutableState<Int>,
    page: MutableState<Int>
) {
    // Needs pageCount of at least 1; pages out of range land on the first or last page.
    page.value = layout.pageFor(wantedChar.value).coerceIn(0, layout.pageCount - 1)
}
