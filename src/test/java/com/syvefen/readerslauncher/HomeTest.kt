/*
 * Exercises Home through MainActivity: taps, swipes, long presses and double taps on the root, on
 * tiles and on grid slots, then checks the navigation stack, the store, prefs, toasts and recorded
 * launches. Two apps are installed for every test, each test sets the home through home(), and
 * menu items are chosen through choose() because the menus may need scrolling.
 * StartingLauncherApps and ShadeStatusBar shadow the platform classes, and
 * ShadeStatusBar.shadeOpen tells whether the notification shade was opened.
 */
package com.syvefen.readerslauncher

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syvefen.readerslauncher.data.*
import com.syvefen.readerslauncher.stubs.ShadeStatusBar
import com.syvefen.readerslauncher.stubs.StartingLauncherApps
import com.syvefen.readerslauncher.ui.PickMode
import com.syvefen.readerslauncher.ui.Screen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Home, its gestures and menus, used through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class, ShadeStatusBar::class])
class HomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestHost.app
    private val nav get() = rule.activity.nav
    /**
     * Property initializers run while JUnit builds the instance, so both packages are installed
     * before the rule launches the activity.
     */
    private val books = TestHost.installApp("org.example.books", "Books")
    private val mail = TestHost.installApp("org.example.mail", "Mail")

    /**
     * waitForIdle lets Compose redraw from the new state before the test queries any node.
     */
    private fun home(s: HomeState) { app.store.update { s }; rule.waitForIdle() }
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun longPress(t: String) = text(t).performTouchInput { longClick() }
    private fun tap(t: String) = text(t).performClick()
    /**
     * Scrolls the item into view first, since a long menu can leave it off screen.
     */
    private fun choose(t: String) = text(t).performScrollTo().performClick()
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Casts every tile to CategoryTile, so it may only be called on pages that hold category tiles
     * alone.
     */
    private fun names(page: Int) = app.store.state.value.page(page).map { (it as CategoryTile).name }
    private fun back() = rule.runOnUiThread { nav.pop() }

    /** The tile of grid slot 0, one slot left of the first empty slot's dot. */
    private fun slot0(): Offset {
        // Assumes slot 0 is filled and the next two slots are empty and side by side: slot 0 lies
        // one step before the first dot. For example, dots at x 300 and 400 put slot 0 at x 200.
        val (a, b) = rule.onAllNodesWithText("·").fetchSemanticsNodes().take(2).map { it.boundsInRoot.center }
        return a - (b - a)
    }

    @Test
    fun homeShowsItsTilesAndASwipeMovesPageThenOpensTheSideSlot() {
        // Renames are keyed by the app's key, so the tile reads "My books"; the empty Grid() adds
        // five "·" dots.
        home(HomeState(listOf(AppTile(app = books)), listOf(HomePage()), Grid(), renames = mapOf(books.key to "My books")))
        text("My books").assertIsDisplayed()
        rule.onAllNodesWithText("·").assertCountEquals(5)
        // A left swipe from the first of two pages shows the empty second page, and a left swipe
        // from the last page opens Screen.Book(1). A right swipe from the first page opens
        // Screen.Book(0).
        rule.onRoot().performTouchInput { swipeLeft() }
        text("Empty page. Long-press to add something.").assertIsDisplayed()
        rule.onRoot().performTouchInput { swipeLeft() }
        assertEquals(Screen.Book(1), nav.current)
        back()
        rule.onRoot().performTouchInput { swipeRight() }
        text("My books").assertIsDisplayed()
        rule.onRoot().performTouchInput { swipeRight() }
        assertEquals(Screen.Book(0), nav.current)
    }

    @Test
    fun homeGesturesOpenDrawerRecentsShadeAndToggleTheme() {
        home(HomeState(grid = Grid()))
        // Swiping up opens the app drawer in launch mode.
        rule.onRoot().performTouchInput { swipeUp() }
        assertEquals(Screen.Apps(PickMode.Launch), nav.current)
        back()
        // The finger moves up 300 px and stays down; once enough time has passed on both clocks,
        // the held gesture opens Recents.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, -300f)) }
        // Robolectric's uptime stands still while the compose clock runs: move it past the touch.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, rule.mainClock.currentTime + 1000 - SystemClock.uptimeMillis())))
        rule.mainClock.advanceTimeBy(300)
        assertEquals(Screen.Recents, nav.current)
        rule.onRoot().performTouchInput { up() }
        back()
        // Swiping down opens the shade only while swipeDownNotifications is on.
        app.prefs.swipeDownNotifications = false
        rule.onRoot().performTouchInput { swipeDown() }
        assertTrue(!ShadeStatusBar.shadeOpen)
        app.prefs.swipeDownNotifications = true
        rule.onRoot().performTouchInput { swipeDown() }
        assertTrue(ShadeStatusBar.shadeOpen)
        // A double tap toggles the theme, landing on LIGHT from the fresh settings. With
        // doubleTapTheme off, a second double tap changes nothing.
        rule.onRoot().performTouchInput { doubleClick() }
        assertEquals(ThemeChoice.LIGHT, app.prefs.settings.value.theme)
        app.prefs.doubleTapTheme = false
        rule.onRoot().performTouchInput { doubleClick() }
        assertEquals(ThemeChoice.LIGHT, app.prefs.settings.value.theme)
        // Long-pressing an empty slot opens its menu, and a long press near the top edge closes it
        // again.
        rule.onAllNodesWithText("·")[0].performTouchInput { longClick() }
        text("Change app").assertIsDisplayed()
        rule.onRoot().performTouchInput { longClick(Offset(centerX, 10f)) }
        text("Change app").assertDoesNotExist()
    }

    @Test
    fun tileMenuMovesOnlyWhereThereIsRoomAndRemovingTheLastTileLeavesAnEmptyPage() {
        // Page 0 holds A and B, and page 1 holds C. As the first tile of the first page, A offers
        // no Move up, no previous page and no Remove page.
        home(HomeState(listOf(CategoryTile(name = "A"), CategoryTile(name = "B")), listOf(HomePage(tiles = listOf(CategoryTile(name = "C"))))))
        longPress("A")
        listOf("Move down", "Move to next page", "Remove", "Add app", "Add widget", "Add page", "Arrange", "Settings").forEach { text(it).assertExists() }
        listOf("Move up", "Move to previous page", "Remove page").forEach { text(it).assertDoesNotExist() }
        // Moving to the next page appends A after C.
        choose("Move to next page")
        assertEquals(listOf("C", "A"), names(1))
        // B, now alone, can move neither up nor down, and removing it leaves page 0 empty but
        // still there.
        longPress("B")
        listOf("Move up", "Move down").forEach { text(it).assertDoesNotExist() }
        choose("Remove")
        assertEquals(emptyList<String>(), names(0))
        longPress("Empty page. Long-press to add something.")
        // Removing the empty page shifts the old page 1 to index 0 and leaves a single page.
        choose("Remove page")
        assertEquals(listOf("C", "A"), names(0))
        assertEquals(1, app.store.state.value.pageCount)
        longPress("C")
        text("Move to previous page").assertDoesNotExist()
        // C is first of two, so Move down swaps it with A.
        choose("Move down")
        assertEquals(listOf("A", "C"), names(0))
        longPress("C")
        choose("Add app")
        // Add app opens the picker in single mode, and the test calls its onPick with books
        // directly, on the UI thread.
        rule.runOnUiThread { ((nav.current as Screen.Apps).mode as PickMode.Single).onPick(books) }
        rule.waitForIdle()
        text("Books").assertIsDisplayed()
        // a page without room for the tile refuses it, as adding does
        home(HomeState(List(app.pageCells / 2) { CategoryTile(name = "F$it") }, listOf(HomePage(tiles = listOf(CategoryTile(name = "G"))))))
        // Page 0 holds app.pageCells / 2 category tiles, which leaves no room for G. The move is
        // refused with a toast, and G stays on page 1.
        app.store.setPage(1)
        longPress("G")
        choose("Move to previous page")
        assertEquals("No room left on this page", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("G"), names(1))
    }

    @Test
    fun appTileLaunchesAndItsMenuRenamesHidesUninstalls() {
        // The second tile's package is not installed: its label falls back to the package name,
        // and tapping it only shows a toast.
        home(HomeState(listOf(AppTile(app = mail), AppTile(app = AppRef("gone.pkg", "gone.pkg.Main")))))
        tap("Mail")
        assertEquals(ComponentName(mail.packageName, mail.activity), started().component)
        tap("gone.pkg")
        assertEquals("App not found", ShadowToast.getTextOfLatestToast())
        longPress("Mail")
        choose("Rename")
        // The rename dialog takes "Post", and the tile shows the new name at once.
        rule.onNode(hasSetTextAction()).performTextReplacement("Post")
        tap("OK")
        text("Post").assertIsDisplayed()
        longPress("Post")
        // Hide adds the app to HomeState.hidden, but the tile stays on Home, as the next long
        // press shows.
        choose("Hide")
        assertEquals(listOf(mail), app.store.state.value.hidden)
        longPress("Post")
        // Uninstall sends ACTION_DELETE with the package URI, and App info opens that same URI.
        choose("Uninstall")
        started().let { assertEquals(Intent.ACTION_DELETE, it.action); assertEquals("package:org.example.mail", it.dataString) }
        longPress("Post")
        choose("App info")
        assertEquals("package:org.example.mail", started().dataString)
    }

    @Test
    fun categoryTileListsItsAppsAndLaunchesTheChosenOne() {
        // A category tile lists its apps when tapped, and choosing one launches it.
        home(HomeState(listOf(CategoryTile(name = "Post", apps = listOf(books, mail)))))
        tap("Post")
        choose("Mail")
        assertEquals(mail.packageName, started().component?.packageName)
    }

    @Test
    fun aGridSlotTakesAnAppLaunchesItOpensItsShortcutsAndClears() {
        home(HomeState(grid = Grid()))
        // Change app opens the picker, and calling its single-mode callback with mail fills slot 0
        // and returns to Home.
        rule.onAllNodesWithText("·")[0].performTouchInput { longClick() }
        choose("Change app")
        val pick = (nav.current as Screen.Apps).mode as PickMode.Single
        rule.runOnUiThread { pick.onPick(mail) }
        rule.waitForIdle()
        assertEquals(Screen.Home, nav.current)
        assertEquals(mail, app.store.state.value.grid?.slot(0))
        rule.onRoot().performTouchInput { click(slot0()) }
        // The launch is checked only after 400 ms on the main clock, because a double tap on a
        // slot opens the shortcuts menu instead.
        rule.mainClock.advanceTimeBy(400)
        assertEquals(mail.packageName, started().component?.packageName)
        rule.onRoot().performTouchInput { doubleClick(slot0()) }
        // Mail has no shortcuts here, so the menu says so and still offers Open.
        text("No shortcuts").assertIsDisplayed()
        choose("Open")
        assertEquals(mail.packageName, started().component?.packageName)
        // A long press on the filled slot offers Clear, which empties slot 0.
        rule.onRoot().performTouchInput { longClick(slot0()) }
        choose("Clear")
        assertEquals(null, app.store.state.value.grid?.slot(0))
    }

    @Test
    fun theShortcutsMenuListsAnAppsShortcutsAndStartsOne() {
        // ShortcutInfo.Builder takes its package from the context, so the wrapper reports mail's
        // package and the shortcut belongs to mail.
        val ctx = object : ContextWrapper(app) { override fun getPackageName() = mail.packageName }
        shadowOf(app.getSystemService(LauncherApps::class.java)).addDynamicShortcut(
            ShortcutInfo.Builder(ctx, "new").setShortLabel("Write").setLongLabel("Write a letter")
                .setActivity(ComponentName(mail.packageName, mail.activity)).setIntent(Intent("org.example.WRITE")).build()
        )
        home(HomeState(listOf(AppTile(app = mail))))
        longPress("Mail")
        choose("Shortcuts")
        // The menu shows the shortcut's long label next to Open. Choosing it starts the shortcut's
        // intent, whose action is checked.
        text("Write a letter").assertIsDisplayed()
        text("Open").assertIsDisplayed()
        choose("Write")
        assertEquals("org.example.WRITE", started().action)
    }
}
