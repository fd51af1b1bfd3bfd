package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

/**
 * The whole home: page 0 is [tiles], pages 1.. are [morePages]; the [grid] bar, the [hidden] apps
 * and the [renames] (app key → label).
 */
@Serializable
data class HomeState(
    val tiles: List<Tile> = emptyList(),
    val morePages: List<HomePage> = emptyList(),
    val grid: Grid? = null,
    val hidden: List<AppRef> = emptyList(),
    val renames: Map<String, String> = emptyMap(),
) {
    val pageCount: Int get() = 1 + morePages.size

    val allTiles: List<Tile> get() = tiles + morePages.flatMap { it.tiles }

    fun page(i: Int): List<Tile> = if (i == 0) tiles else morePages.getOrNull(i - 1)?.tiles.orEmpty()

    fun withPage(i: Int, tiles: List<Tile>): HomeState =
        if (i == 0) copy(tiles = tiles)
        else copy(morePages = morePages.mapIndexed { n, p -> if (n == i - 1) p.copy(tiles = tiles) else p })
}
