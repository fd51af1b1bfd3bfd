/*
 * Drives MainActivity under Robolectric to check the settings screen and the Arrange screen
 * through the UI. Each test pushes a screen onto the activity's nav and taps rows by their visible
 * text. It then reads the result back from three places: the rendered text style or window state,
 * the in-memory stores on the app, and new Prefs or HomeStore objects that reload what was written
 * to disk. The persistence checks recreate the activity or build a new store, so a value kept only
 * in memory fails them.
 */
package com.syvefen.readerslauncher

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.provider.Settings.ACTION_HOME_SETTINGS
import android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS
import android.view.WindowInsets
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.syvefen.readerslauncher.data.*
import com.syvefen.readerslauncher.ui.Screen
import com.syvefen.readerslauncher.ui.Serif
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The settings screen and Arrange, used through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestHost.app
    /**
     * Read through the activity on each use, so after recreate() it reaches the new activity's
     * navigator.
     */
    private val nav get() = rule.activity.nav

    /**
     * Pushes on the UI thread, then waits for composition to settle so the next lookup finds the
     * new screen's nodes.
     */
    private fun open(s: Screen) { rule.runOnUiThread { nav.push(s) }; rule.waitForIdle() }
    /**
     * Scrolls first because rows lower in the list may be off screen, and a click on an
     * undisplayed node fails.
     */
    private fun tap(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Gets the laid-out TextStyle of the node showing t by invoking its GetTextLayoutResult
     * semantics action, which fills the list with one result. The test can then compare colour,
     * font, size and alignment as drawn, not as stored.
     */
    private fun style(t: String): TextStyle {
        val out = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(t).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style
    }

    @Test
    fun settingsRowsChangeShowRestyleAndStayAfterRecreation() {
        app.store.update { HomeState(listOf(CategoryTile(name = "Reading"))) }
        open(Screen.Settings)
        // Each label is the row's text before the tap, and each tap moves the row to its next
        // value. Tapping "Font: sans" then "Font: mono" ends on serif, and "Text size: medium"
        // then "Text size: large" ends on small.
        listOf("Theme: dark", "Font: sans", "Font: mono", "Text size: medium", "Text size: large", "Align: left",
            "Status bar: on", "Auto-rotate: off", "Haptics: on", "Double tap for theme: on").forEach(::tap)
        val row = style("Theme: light")
        assertEquals(Color.Black, row.color)
        assertEquals(Serif, row.fontFamily)
        // With text size small, rows draw at 19 sp times 0.85, and the home tile below at 22 sp
        // times the same factor.
        assertEquals(19.sp * 0.85f, row.fontSize)
        assertEquals(TextAlign.Center, row.textAlign)
        // Recreation drops the activity, so the checks after it pass only if the choices were
        // saved and read back.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(Color.Black, style("Reading").color)
        assertEquals(22.sp * 0.85f, style("Reading").fontSize)
        assertEquals(false, rule.activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        open(Screen.Settings)
        listOf("Theme: light", "Font: serif", "Text size: small", "Align: center", "Status bar: off", "Auto-rotate: on",
            "Haptics: off", "Double tap for theme: off").forEach { rule.onNodeWithText(it).assertExists() }
        // A new Prefs reads from storage, so equality with the live settings shows that every
        // change was written.
        assertEquals(app.prefs.settings.value, Prefs(app).settings.value)
        assertEquals(ThemeChoice.LIGHT, Prefs(app).settings.value.theme)
    }

    @Test
    fun settingsRowsOpenTheirScreensAndTheSystemOnes() {
        open(Screen.Settings)
        // Each row is popped after its check so the next tap starts from the settings screen
        // again.
        for ((row, screen) in listOf("Arrange home" to Screen.Arrange, "Hidden apps" to Screen.Hidden, "Tasks" to Screen.TasksSetup())) {
            tap(row)
            assertEquals(screen, nav.current)
            rule.runOnUiThread { nav.pop() }
        }
        tap("Default home app")
        assertEquals(ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Usage access")
        assertEquals(ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The About row toggles its description: the first tap shows it and the second hides it.
        tap("About · version 1.28.0")
        rule.onNodeWithText("A plain text launcher for readers.").assertExists()
        tap("About · version 1.28.0")
        rule.onNodeWithText("A plain text launcher for readers.").assertDoesNotExist()
    }

    @Test
    fun arrangeDragReordersTheShownPageAndStoresIt() {
        val page2 = listOf("C", "D", "E").map { CategoryTile(name = it) }
        // Page one holds A and a clock, and page two holds C, D and E. allTiles later lists them
        // in page order, with null for the clock.
        app.store.update { HomeState(listOf(CategoryTile(name = "A"), ClockTile()), listOf(HomePage(tiles = page2))) }
        rule.waitForIdle()
        open(Screen.Arrange)
        rule.onNodeWithText("6 of ${app.pageCells} cells used").assertExists()
        listOf("Page 1 of 2", "Page 2 of 2", "Page 1 of 2").forEach { rule.onNodeWithText(it).performClick() }
        // The cell count must read the same after paging to page 2 and back.
        rule.onNodeWithText("6 of ${app.pageCells} cells used").assertExists()
        // Dragging E up by 150 px moves it ahead of C and D on page 2, while page 1 keeps A and
        // the clock.
        drag("E", -150f)
        val names = { s: HomeState -> s.allTiles.map { (it as? CategoryTile)?.name } }
        assertEquals(listOf("A", null, "E", "C", "D"), names(app.store.state.value))
        // A new HomeStore on home.json reloads from disk, so this checks that the reorder was
        // stored and not only held in memory.
        assertEquals(listOf("A", null, "E", "C", "D"), names(HomeStore(File(app.filesDir, "home.json")).state.value))
        // a drag back to the order of the first drag's start is stored too
        drag("E", 150f)
        assertEquals(listOf("A", null, "C", "D", "E"), names(HomeStore(File(app.filesDir, "home.json")).state.value))
    }

    /** Holds row [t] past the long-press timeout, then drags it by [dy]. */
    private fun drag(t: String, dy: Float) {
        // The press and the moves are two separate gestures so the system clock can be advanced
        // between them.
        rule.onNodeWithText(t).performTouchInput { down(center) }
        // Robolectric's uptime stands still while the compose clock runs: move it past the touch.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, rule.mainClock.currentTime + 1000 - SystemClock.uptimeMillis())))
        rule.onNodeWithText(t).performTouchInput { moveBy(Offset(0f, -1f)); moveBy(Offset(0f, dy)); up() }
        // Waits so the drop has been handled before the caller reads the stores.
        rule.waitForIdle()
    }
}
