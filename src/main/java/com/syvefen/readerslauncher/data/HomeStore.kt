package com.syvefen.readerslauncher.data

import com.syvefen.readerslauncher.backup.LauncherBackup
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The home, kept on disk in [file] as the bare HomeState JSON (the form a legacy backup has), and
 * the page being shown.
 */
class HomeStore(private val file: File) {
    private val home = MutableStateFlow(
        runCatching { LauncherBackup.json.decodeFromString(HomeState.serializer(), file.readText()) }
            .getOrDefault(HomeState())
    )
    val state: StateFlow<HomeState> = home
    private val page = MutableStateFlow(0)
    val currentPage: StateFlow<Int> = page

    fun setPage(i: Int) {
        page.value = i.coerceIn(0, home.value.pageCount - 1)
    }

    fun update(change: (HomeState) -> HomeState) {
        val next = change(home.value)
        home.value = next
        file.writeText(LauncherBackup.json.encodeToString(HomeState.serializer(), next))
        setPage(page.value)
    }

    /** Adds [tile] at the end of the current page. */
    fun addTile(tile: Tile) = update { it.withPage(page.value, it.page(page.value) + tile) }

    /** Puts [tile] in place of the tile with its id, on whichever page that is. */
    fun replaceTile(tile: Tile) = update { s ->
        fun swap(ts: List<Tile>) = ts.map { if (it.id == tile.id) tile else it }
        s.copy(tiles = swap(s.tiles), morePages = s.morePages.map { it.copy(tiles = swap(it.tiles)) })
    }
}
