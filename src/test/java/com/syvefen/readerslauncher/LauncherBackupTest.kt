/*
 * Checks LauncherBackup's pure functions with no Android runtime. Decoding tells a current backup,
 * a bare HomeState, a newer version and anything else apart. resolve and prepare map saved app
 * refs onto the installed ones before a restore, placesOf lists where a package is used, and
 * matchCalendars turns saved calendar keys into ids.
 */
package com.syvefen.readerslauncher

import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.backup.LauncherBackup.Read
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.Grid
import com.syvefen.readerslauncher.data.HomePage
import com.syvefen.readerslauncher.data.HomeState
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules of the backup format. */
class LauncherBackupTest {
    private val home = HomeState(tiles = listOf(AppTile(id = "t", app = AppRef("p", "p.Main"))))

    @Test
    fun decodeTellsOursLegacyTooNewAndForeign() {
        val b = LauncherBackup.Backup(exported = "2024-05-01", home = home)
        assertEquals(Read.Ok(b), LauncherBackup.decode(LauncherBackup.encode(b)))
        // A bare HomeState with no format wrapper reads as a version 0 backup.
        assertEquals(Read.Ok(LauncherBackup.Backup(version = 0, home = home)),
            LauncherBackup.decode(LauncherBackup.json.encodeToString(HomeState.serializer(), home)))
        // The known format with version 2 reads as TooNew, carrying that version.
        assertEquals(Read.TooNew(2), LauncherBackup.decode("""{"format":"readers-launcher-backup","version":2}"""))
        // Everything else is Foreign: text that is not JSON, an array, another format, a missing
        // version, objects that are neither a backup nor a valid HomeState, and a home that is not
        // an object. Each input is used as its own assert message.
        listOf("not json", "[1]", """{"format":"other","version":1}""", """{"format":"readers-launcher-backup"}""",
            """{"pages":[]}""", """{"tiles":"x"}""", """{"format":"readers-launcher-backup","version":1,"home":3}""")
            .forEach { assertEquals(it, Read.Foreign, LauncherBackup.decode(it)) }
    }

    @Test
    fun resolvePrefersExactThenActivityThenUserKindThenFirst() {
        // The exact ref wins. (p, A, 0) has no exact twin and gets (p, A, 10) rather than the A
        // without a user number. (p, X) has no activity match and takes (p, B), or the only entry
        // when that is all there is. Another package gives null.
        val installed = listOf(AppRef("p", "B"), AppRef("p", "A", 10), AppRef("p", "C", 10), AppRef("p", "A"))
        assertEquals(AppRef("p", "A"), LauncherBackup.resolve(AppRef("p", "A"), installed))
        assertEquals(AppRef("p", "A", 10), LauncherBackup.resolve(AppRef("p", "A", 0), installed))
        assertEquals(AppRef("p", "B"), LauncherBackup.resolve(AppRef("p", "X"), installed))
        assertEquals(AppRef("p", "A", 10), LauncherBackup.resolve(AppRef("p", "X"), listOf(AppRef("p", "A", 10))))
        assertEquals(null, LauncherBackup.resolve(AppRef("q", "A"), installed))
    }

    @Test
    fun prepareMapsRefsAndCleansDeviceBoundIds() {
        val main = AppRef("com.a", "com.a.Main")
        val work = AppRef("com.b", "x/y", 10)
        val old = AppRef("com.a", "com.a.Old")
        val gone = AppRef("gone", "g")
        val b = LauncherBackup.Backup(
            home = HomeState(
                tiles = listOf(
                    AppTile(id = "1", app = old), AppTile(id = "2", app = gone),
                    CategoryTile(id = "3", name = "C", apps = listOf(AppRef("com.a", "x"), AppRef("com.a", "y"), gone)),
                    AppWidgetTile(id = "4", appWidgetId = 7, provider = "w/.P"),
                    CalendarTile(id = "5", calendarIds = listOf(3)), CalendarTile(id = "6", calendarIds = listOf(4)),
                ),
                morePages = listOf(HomePage(id = "p", tiles = listOf(AppTile(id = "7", app = AppRef("com.b", "x/y", 0))))),
                grid = Grid(slots = listOf(old, gone, null)),
                hidden = listOf(gone, AppRef("com.a", "z")),
                renames = mapOf("com.a/com.a.Old/-1" to "Alpha", "com.b/x/y/0" to "Beta", "bad" to "Keep"),
            ),
            calendars = mapOf("5" to listOf(LauncherBackup.CalendarName("me@x", "Work"))),
        )
        // Old maps to main, and tiles for gone drop out; the category's x and y both map to main
        // and appear once. The widget id becomes -1. Calendar 5, which has a saved name, trades
        // its ids for an account-and-name key, while 6 keeps its ids. The user-0 ref becomes work,
        // the grid keeps three slots with gone as null, and hidden keeps gone as it was. Rename
        // keys follow their refs, even with the slash in x/y, and "bad" stays as it is.
        assertEquals(
            HomeState(
                tiles = listOf(
                    AppTile(id = "1", app = main), CategoryTile(id = "3", name = "C", apps = listOf(main)),
                    AppWidgetTile(id = "4", appWidgetId = -1, provider = "w/.P"),
                    CalendarTile(id = "5", calendarKeys = listOf("me@x\u0000Work")), CalendarTile(id = "6", calendarIds = listOf(4)),
                ),
                morePages = listOf(HomePage(id = "p", tiles = listOf(AppTile(id = "7", app = work)))),
                grid = Grid(slots = listOf(main, null, null)),
                hidden = listOf(gone, main),
                renames = mapOf("com.a/com.a.Main/-1" to "Alpha", "com.b/x/y/10" to "Beta", "bad" to "Keep"),
            ),
            LauncherBackup.prepare(b, listOf(main, work)),
        )
    }

    @Test
    fun placesOfNamesEveryUseOnce() {
        // p has two app tiles, provides the widget, and sits in category Books and in the grid.
        // Each kind of place is listed once, in the order home, widget, category, grid.
        val p = AppRef("p", "p.Main")
        val h = HomeState(
            tiles = listOf(AppTile(app = p), AppTile(app = p), AppWidgetTile(appWidgetId = 1, provider = "p/.W")),
            morePages = listOf(HomePage(tiles = listOf(CategoryTile(name = "Books", apps = listOf(p, AppRef("q", "q.Main")))))),
            grid = Grid(slots = listOf(null, AppRef("q", "q.Main"), p)),
        )
        assertEquals(listOf("home", "widget", "category:Books", "grid"), LauncherBackup.placesOf(h, "p"))
        assertEquals(listOf("category:Books", "grid"), LauncherBackup.placesOf(h, "q"))
        assertEquals(emptyList<String>(), LauncherBackup.placesOf(h, "r"))
    }

    @Test
    fun matchCalendarsByAccountAndNameThenByName() {
        val available = listOf(Triple(1L, "a", "Work"), Triple(2L, "b", "Work"), Triple(3L, "b", "Home"))
        assertEquals(
            listOf(2L, 3L, 1L),
            LauncherBackup.matchCalendars(listOf("b\u0000Work", "z\u0000Home", "Home", "x\u0000Gone", "c\u0000Work"), available),
        )
    }
}
