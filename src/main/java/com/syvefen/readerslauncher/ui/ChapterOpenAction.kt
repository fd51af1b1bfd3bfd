/*
 * A click action that saves the chosen chapter as the slot's reading position and then pops
 * navigation.
 */
package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.App

internal class ChapterOpenAction(
    private val app: App,
    private val slotIndex: Int,
    private val chapterIndex: Int,
    private val nav: Nav
) : () -> Unit {
    override fun invoke() {
        // Open the chapter at its start.
        app.books.savePosition(slotIndex, chapterIndex, 0)
        nav.pop()
    }
}
