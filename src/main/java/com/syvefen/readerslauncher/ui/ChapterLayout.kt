package com.syvefen.readerslauncher.ui

import android.text.StaticLayout
import android.text.TextPaint

/**
 * One chapter laid out as pages.
 *
 * @property layout the whole chapter (one column, full text)
 * @property pageStarts the first layout line of each page; length = page count
 * @property pageHeight the page height
 */
internal class ChapterLayout(
    val layout: StaticLayout,
    val pageStarts: List<Int>,
    val pageHeight: Int,
) {
    /** Number of pages in this chapter. */
    val pageCount: Int get() = pageStarts.size

    /** Top y (px) where [page] starts. */
    fun pageTop(page: Int): Int = layout.getLineTop(pageStarts[page])

    /** Bottom y (px) of the last line on [page]. */
    fun pageBottom(page: Int): Int {
        // A page ends before the next page's first line, and the last page ends at lineCount. With
        // pageStarts [0, 20, 41] and 55 lines, page 1 ends at line 40 and page 2 at line 54.
        val after = if (page + 1 < pageStarts.size) pageStarts[page + 1] else layout.lineCount
        return layout.getLineBottom(after - 1)
    }

    /** Char offset (within the chapter text) where [page] starts. */
    fun pageStartChar(page: Int): Int = layout.getLineStart(pageStarts[page])

    /** The page index to resume reading at a saved char offset: the last page starting at or before it. */
    fun pageFor(charOffset: Int): Int {
        var best = 0
        // Page starts rise with the index, so the loop stops at the first page past the offset. An
        // offset before page 0 keeps 0.
        for (p in 0 until pageCount) if (pageStartChar(p) <= charOffset) best = p else break
        return best
    }
}

/** Lays out [text] [width] px wide and cuts it into pages of whole lines, each at most [pageHeight] px high. */
internal fun layoutChapter(text: CharSequence, paint: TextPaint, width: Int, pageHeight: Int): ChapterLayout {
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).setLineSpacing(0f, 1.3f).build()
    val starts = mutableListOf(0)
    for (line in 1 until layout.lineCount) {
        if (layout.getLineBottom(line) - layout.getLineTop(starts.last()) > pageHeight) starts += line
    }
    return ChapterLayout(layout, starts, pageHeight)
}
