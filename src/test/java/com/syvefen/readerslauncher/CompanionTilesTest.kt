/*
 * Drives each companion tile on Home through MainActivity. A test installs the app's package with
 * TestHost.installApp, seeds data through CompanionApps, puts the tiles in the store with show,
 * then checks the screen with see and the launches with started. see polls for up to ten seconds,
 * so a change made to CompanionApps after the tile is drawn, such as a shorter book list or a new
 * dim level, is checked by waiting for the redraw. Patterns are regexes, which is why literal
 * question marks are escaped.
 */
package com.syvefen.readerslauncher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.syvefen.readerslauncher.data.AttentionTile
import com.syvefen.readerslauncher.data.BookTile
import com.syvefen.readerslauncher.data.FoodTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.ListenTile
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.NightTile
import com.syvefen.readerslauncher.data.NotesTile
import com.syvefen.readerslauncher.data.RecorderTile
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.data.WordTile
import com.syvefen.readerslauncher.stubs.CompanionApps
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.widgets.ReadersBooks
import com.syvefen.readerslauncher.widgets.ReadersFoodLog
import com.syvefen.readerslauncher.widgets.ReadersMindful
import com.syvefen.readerslauncher.widgets.ReadersNotes
import com.syvefen.readerslauncher.widgets.ReadersRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The companion apps' tiles on Home, each app's stand-in registered. */
@RunWith(RobolectricTestRunner::class)
class CompanionTilesTest {
    /**
     * Runs while JUnit builds the test instance, before the rule starts MainActivity.
     */
    init { StandIns.install() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestHost.app

    /**
     * Replaces the whole home with one page of the given tiles; every other part of the home takes
     * HomeState's defaults.
     */
    private fun show(vararg tiles: Tile) = app.store.update { HomeState(tiles = tiles.toList()) }

    /**
     * A node's Text property can hold several strings, so all of them are flattened into one list.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Waits until a text on screen matches [re] whole. */
    private fun see(re: String) = runCatching { rule.waitUntil(10_000) { texts().any { Regex(re).matches(it) } } }
        .onFailure { throw AssertionError("no '$re' in ${texts()}", it) }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Waits up to ten seconds for a recorded activity start and takes it off Robolectric's queue,
     * so successive calls return the launches in the order they happened.
     */
    private fun started(): Intent {
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun wordShowsTodaysWordAndItsScreenOpensTheDictionary() {
        TestHost.installApp("org.example.littre", "Dictionary")
        CompanionApps.littre.words = listOf(listOf("Veille", "s. f.", "Le temps où l'on ne dort pas."))
        show(WordTile())
        // The tile shows the word in lower case, while its screen keeps the capital, the word
        // class and the definition.
        see("veille")
        tap("veille")
        see("Veille"); see("s. f."); see("Le temps où l'on ne dort pas.")
        tap("Open in the dictionary")
        assertEquals("org.example.littre", started().component!!.packageName)
    }

    @Test
    fun booksStepOpenAndClampWhenTheListShrinks() {
        TestHost.installApp("com.syvefen.readersbooks", "Books")
        // Walden's progress of 40 gives "Book 1/2 · 40%", while Emma's 0 gives just "Book 2/2"
        // with no percent.
        CompanionApps.books.books = listOf(ReadersBooks.Book("a", "Walden", 40), ReadersBooks.Book("b", "Emma", 0))
        show(BookTile())
        see("Walden"); see("Book 1/2 · 40%")
        rule.onNodeWithText("Walden").performTouchInput { swipeLeft() }
        see("Emma"); see("Book 2/2")
        tap("Emma")
        val open = started()
        // The book is viewed by its id, b, and the intent is aimed at the books package.
        assertEquals(Intent.ACTION_VIEW to "content://com.syvefen.readersbooks.launcher/books/b", open.action to open.dataString)
        assertEquals("com.syvefen.readersbooks", open.`package`)
        // The second book goes: the tile falls back to the last one left.
        CompanionApps.books.books = listOf(ReadersBooks.Book("a", "Walden", 41))
        // With a single book the counter drops its n/m and reads "Book · 41%".
        see("Walden"); see("Book · 41%")
    }

    @Test
    fun notesStepOpenOneAndAddOne() {
        TestHost.installApp("com.syvefen.readersnotes", "Notes")
        // A title of one space shows as "Untitled note", and the empty body leaves the subtitle at
        // "Notes 2/2".
        CompanionApps.notes.notes = listOf(ReadersNotes.Note("1", "Shopping", "milk"), ReadersNotes.Note("2", " ", ""))
        show(NotesTile())
        see("Shopping"); see("Notes 1/2 · milk")
        rule.onNodeWithText("Shopping").performTouchInput { swipeLeft() }
        see("Untitled note"); see("Notes 2/2")
        tap("Untitled note")
        // Tapping a note views its id under ReadersNotes.URI; "+" sends ACTION_INSERT on the bare
        // URI.
        assertEquals(Intent.ACTION_VIEW to "${ReadersNotes.URI}/2", started().let { it.action to it.dataString })
        tap("+")
        assertEquals(Intent.ACTION_INSERT to "${ReadersNotes.URI}", started().let { it.action to it.dataString })
    }

    @Test
    fun mindfulIntervalStartsFromThePromptAndStops() {
        TestHost.installApp("com.syvefen.readersmindful", "Bell")
        val tile = MindfulTile(mode = "interval")
        show(tile)
        see("Every 10 min")
        tap("Every 10 min")
        see("Ring every how many minutes\\?")
        rule.onNode(hasSetTextAction()).performTextReplacement("5")
        tap("OK")
        // The minutes are kept on the tile and the bell runs: next bell at hh:mm, in mm:ss.
        see("Every 5 min"); see("Next bell \\d\\d:\\d\\d, in 0[45]:\\d\\d")
        // Only intervalMin changes on the stored tile. The countdown pattern above allows 04:ss or
        // 05:ss because seconds pass before the text is read.
        assertEquals(tile.copy(intervalMin = 5), app.store.state.value.tiles.single())
        tap("■")
        see("Mindful")
        assertFalse(ReadersMindful.state(app)!!.intervalRunning)
    }

    @Test
    fun mindfulPeriodCountsDownInHoursAndEditChangesTheMode() {
        TestHost.installApp("com.syvefen.readersmindful", "Bell")
        val tile = MindfulTile(mode = "period", durationMin = 90)
        show(tile)
        see("90 min sit")
        tap("▶")
        // Ninety minutes shows in hours as 1:30:00, and the pattern accepts values down to 1:29:40
        // to cover the seconds that pass.
        see("Ends \\d\\d:\\d\\d, in 1:(30:00|29:[45]\\d)")
        tap("■")
        see("Mindful")
        rule.onNodeWithText("90 min sit").performTouchInput { longClick() }
        tap("Edit")
        tap("Interval bell only")
        see("Every 10 min")
        // Edit's "Interval bell only" changes only the mode; durationMin stays 90.
        assertEquals(tile.copy(mode = "interval"), app.store.state.value.tiles.single())
    }

    @Test
    fun recorderRecordsPausesStopsAndOpensTheLast() {
        TestHost.installApp("com.syvefen.readersrecorder", "Recorder")
        show(RecorderTile())
        see("Record")
        tap("●")
        // The elapsed time must still read 00:0d, so each of these checks has to pass within the
        // first ten seconds.
        see("Recording · 00:0\\d"); see("Tap to stop")
        // The pause comes from the recorder's side rather than a tap, and the tile follows it.
        CompanionApps.recorder.pause()
        see("Paused · 00:0\\d")
        tap("■")
        // After stop the tile shows the new recording's line: a word, a clock time and its length.
        see("Record"); see("\\w+ \\d\\d:\\d\\d · 00:0\\d")
        tap("Record")
        assertEquals("${ReadersRecorder.RECORDINGS}/1", started().dataString)
    }

    @Test
    fun listenStepsAndPlaysAndPauses() {
        TestHost.installApp("com.syvefen.readersrecorder", "Recorder")
        // Lengths are in milliseconds: 65_000 is 65 s, shown as 01:05; 3_725_000 is 3725 s, or 1 h
        // 2 min 5 s, shown as 1:02:05.
        CompanionApps.recorder.recordings = listOf(
            ReadersRecorder.Rec("2", "Walk", "Mon 09:00", 65_000),
            ReadersRecorder.Rec("1", "Tue 10:00", "Tue 10:00", 3_725_000),
        )
        show(ListenTile())
        see("Walk"); see("Listen 1/2 · Mon 09:00 · 01:05")
        rule.onNodeWithText("Walk").performTouchInput { swipeLeft() }
        // The second recording's name equals its date, so its subtitle leaves the date out.
        see("Listen 2/2 · 1:02:05")
        tap("▶")
        see("00:0\\d / 1:02:05")
        tap("❚❚")
        // After pausing, the button returns to ▶ and the elapsed time stays on screen.
        see("▶"); see("00:0\\d / 1:02:05")
        tap("Tue 10:00")
        assertEquals("${ReadersRecorder.RECORDINGS}/1", started().dataString)
    }

    @Test
    fun foodLogPhotographs() {
        TestHost.installApp("com.syvefen.readersfood", "Food log")
        show(FoodTile())
        tap("Photograph a meal")
        val i = started()
        assertEquals(ReadersFoodLog.PHOTOGRAPH to "com.syvefen.readersfood", i.action to i.`package`)
    }

    @Test
    fun nightTogglesCyclesDimAndAsksForSetupWhenNotAllowed() {
        TestHost.installApp("com.syvefen.readersnight", "Night")
        show(NightTile())
        // While off, the tile shows the off label and the off level. ○ turns the filter on, and
        // Dim steps the level from off to light.
        see("Night filter off"); see("off")
        tap("○")
        see("Night filter on")
        tap("Dim")
        see("light")
        // Once allowed turns false and changed() is called, the tile asks for setup. Tapping ●
        // then starts the night app's screen, and the filter stays on.
        CompanionApps.night.allowed = false
        CompanionApps.night.changed()
        see("Tap to set up the night filter")
        tap("●")
        assertEquals("com.syvefen.readersnight", started().component!!.packageName)
        see("Night filter on")
    }

    @Test
    fun dimBandsAreInclusiveAtTheTop() {
        TestHost.installApp("com.syvefen.readersnight", "Night")
        show(NightTile())
        // 30 is still light and 60 still medium, while 31 and 61 move up a band, so each band
        // includes its top value; 0 shows off.
        for ((dim, band) in listOf(30 to "light", 31 to "medium", 60 to "medium", 61 to "strong", 0 to "off")) {
            CompanionApps.night.dim = dim
            CompanionApps.night.changed()
            see(band)
        }
    }

    @Test
    fun missingAppsShowTheirNamesAndTheAttentionTileItsLines() {
        // This test installs no package, so each tile shows its app's name. The mindful tile says
        // its bell app is missing, and the attention tile shows its own lines.
        show(WordTile(), BookTile(), NotesTile(), MindfulTile(), RecorderTile(), ListenTile(), FoodTile(), NightTile(), AttentionTile())
        for (t in listOf("Le Littré", "Reader's Books", "Reader's Notes", "Bell app not installed", "Reader's Mindful Tool",
            "Reader's Recorder", "Reader's Food Log", "Reader's Night Filter", "Attention", "Where is your attention now\\?")) see(t)
        // No action glyph appears on a tile while its app is missing.
        assertFalse(texts().any { it in setOf("+", "▶", "●", "○", "◉", "Dim") })
        tap("Reader's Books")
        // Tapping a missing app's name opens the store listing for its package.
        assertEquals("market://details?id=com.syvefen.readersbooks", started().dataString)
    }
}
