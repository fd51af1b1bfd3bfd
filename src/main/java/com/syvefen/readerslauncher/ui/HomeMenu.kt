package com.syvefen.readerslauncher.ui

import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.Tile

// Which popup menu (if any) is open on the home screen.
sealed class HomeMenu {
    /**
     * Assigning Empty is how open menus are closed, for example by a long-press.
     */
    data object Empty : HomeMenu()
    data class ForTile(val tile: Tile) : HomeMenu()
    data class GridSlot(val index: Int) : HomeMenu()
    data class Shortcuts(val ref: AppRef) : HomeMenu()
}
