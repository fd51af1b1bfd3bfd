/*
 * Checks two sets of rules without the UI: how Prefs cycles and toggles the theme, and how
 * HomeState pages and HomeStore keep, clamp and save them. The store's file is reloaded and also
 * decoded through LauncherBackup.decode, so it must stay readable as a backup.
 */
package com.syvefen.readerslauncher

import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.data.*
import com.syvefen.readerslauncher.data.ThemeChoice.DARK
import com.syvefen.readerslauncher.data.ThemeChoice.LIGHT
import com.syvefen.readerslauncher.data.ThemeChoice.SYSTEM
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under Settings and Home: the theme toggle and cycle, the home's pages and its store. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @Test
    fun themeCyclesAndTheToggleGivesTheOppositeOfWhatShows() {
        val prefs = Prefs(TestHost.app)
        // From a fresh Prefs, three calls to nextTheme give LIGHT, SYSTEM and DARK, in that order.
        assertEquals(listOf(LIGHT, SYSTEM, DARK), List(3) { prefs.nextTheme(); prefs.settings.value.theme })
        for ((from, systemDark, to) in listOf(
            Triple(DARK, true, LIGHT), Triple(LIGHT, true, DARK), Triple(SYSTEM, true, LIGHT), Triple(SYSTEM, false, DARK),
        )) {
            prefs.set(Settings(theme = from))
            // The toggle goes to the opposite of what shows. SYSTEM counts as dark when systemDark
            // is true, so it goes to LIGHT, and otherwise to DARK.
            prefs.toggleTheme(systemDark)
            assertEquals(to, prefs.settings.value.theme)
        }
    }

    @Test
    fun pagesOfTheHomeAndTheStoreKeepingThem() {
        val (a, b, c) = listOf("a", "b", "c").map { CategoryTile(name = it) }
        // Three pages: a alone, b alone, then an empty one. Page 7 reads as empty, withPage(2)
        // fills the empty third page, and index 3 leaves the home unchanged.
        val home = HomeState(listOf(a), listOf(HomePage(tiles = listOf(b)), HomePage()))
        assertEquals(3, home.pageCount)
        assertEquals(listOf(b), home.page(1))
        assertEquals(emptyList<Tile>(), home.page(7))
        assertEquals(listOf(a, b, c), home.withPage(2, listOf(c)).allTiles)
        assertEquals(home, home.withPage(3, listOf(c)))

        val file = File(TestHost.app.filesDir, "rules.json")
        val store = HomeStore(file)
        store.update { home }
        // setPage clamps 9 to the last index, 2. addTile puts c on that current page, and
        // replaceTile puts the renamed copy in b's place.
        store.setPage(9)
        assertEquals(2, store.currentPage.value)
        store.addTile(c)
        store.replaceTile(b.copy(name = "b2"))
        assertEquals(listOf(a, b.copy(name = "b2"), c), store.state.value.allTiles)
        // Dropping the last page pulls the current page back to 1.
        store.update { it.copy(morePages = it.morePages.dropLast(1)) }
        assertEquals(1, store.currentPage.value)
        // A new HomeStore on the same file loads the saved state.
        assertEquals(store.state.value, HomeStore(file).state.value)
        assertEquals(store.state.value, (LauncherBackup.decode(file.readText()) as LauncherBackup.Read.Ok).backup.home)
    }
}
