/*
 * Renders the home screen with a set of installed apps, companion data, calendar events and tiles
 * on every page. It then dumps each page's text to stdout and its pixels to PNG files under
 * target. StandIns.install() runs in init, so it is in place before the rule starts MainActivity.
 * For each page, the loop selects the page on the store, waits for background loading, collects
 * every text in the unmerged semantics tree and draws the window's decor view into a bitmap.
 */
package com.syvefen.readerslauncher

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AttentionTile
import com.syvefen.readerslauncher.data.BookTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.FoodTile
import com.syvefen.readerslauncher.data.Grid
import com.syvefen.readerslauncher.data.HomePage
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.ListenTile
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.NightTile
import com.syvefen.readerslauncher.data.NotesTile
import com.syvefen.readerslauncher.data.RecorderTile
import com.syvefen.readerslauncher.data.WordTile
import com.syvefen.readerslauncher.stubs.CalendarStandIn
import com.syvefen.readerslauncher.stubs.CompanionApps
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.widgets.ReadersBooks
import com.syvefen.readerslauncher.widgets.ReadersNotes
import com.syvefen.readerslauncher.widgets.ReadersRecorder
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric with the stand-ins, a few installed apps and
 * a few tiles; prints the text on screen and writes target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        StandIns.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val books = TestHost.installApp("org.example.books", "Books")
        val mail = TestHost.installApp("org.example.mail", "Mail")
        val maps = TestHost.installApp("org.example.maps", "Maps")
        // These packages are installed so the companion tiles find their apps; each label is the
        // last dot-separated part of the package name.
        for (p in listOf("org.example.littre", "com.syvefen.readersbooks", "com.syvefen.readersnotes", "com.syvefen.readersmindful",
            "com.syvefen.readersrecorder", "com.syvefen.readersfood", "com.syvefen.readersnight")) TestHost.installApp(p, p.substringAfterLast('.'))
        // Each companion app's content is filled in here for its tile to list.
        CompanionApps.books.books = listOf(ReadersBooks.Book("1", "Walden", 42), ReadersBooks.Book("2", "Emma", 7))
        CompanionApps.notes.notes = listOf(ReadersNotes.Note("1", "Shopping", "milk, bread"))
        CompanionApps.recorder.recordings = listOf(ReadersRecorder.Rec("1", "Walk", "Mon 09:00", 65_000))
        // Calendar access is granted so the calendar tile can read the events added below.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val now = System.currentTimeMillis()
        val home = CalendarStandIn.addCalendar(TestHost.app, "me@home", "Home")
        val work = CalendarStandIn.addCalendar(TestHost.app, "me@work", "Work")
        // The events start 30 minutes and 26 hours from now (1_800_000 and 93_600_000 ms) and each
        // lasts an hour, so one is near and one is more than a day ahead.
        CalendarStandIn.addEvent(TestHost.app, home, "Dentist", now + 1_800_000, now + 5_400_000, location = "High St")
        CalendarStandIn.addEvent(TestHost.app, work, "Book club", now + 93_600_000, now + 97_200_000)
        TestHost.app.store.update {
            HomeState(
                tiles = listOf(ClockTile(), CalendarTile(calendarIds = listOf(home, work)), AppTile(app = books), AppTile(app = mail), CategoryTile(name = "Travel", apps = listOf(maps))),
                morePages = listOf(HomePage(tiles = listOf(WordTile(), BookTile(), NotesTile(), MindfulTile(), RecorderTile(), ListenTile(), FoodTile(), NightTile(), AttentionTile()))),
                grid = Grid(slots = listOf(books, mail, null, maps, null)),
            )
        }
        // pageCount is read from the state just set, so the loop covers the extra page as well.
        for (page in 0 until TestHost.app.store.state.value.pageCount) {
            TestHost.app.store.setPage(page)
            // The calendar and companion tiles read their providers, and the grid bar draws its icons,
            // off the main thread.
            rule.waitForIdle(); Thread.sleep(1000); rule.waitForIdle()
            // The unmerged tree is used so that text inside merged nodes is listed node by node
            // instead of being joined.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("--- screen, page ${page + 1} ---")
            texts.forEach(::println)
            val v = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            // Drawn on the UI thread, which owns the view hierarchy.
            rule.runOnUiThread { v.draw(Canvas(bmp)) }
            File("target").mkdirs()
            // Page 0 writes start.png, and later pages add their one-based number, so page 1
            // becomes start-2.png.
            val png = if (page == 0) "target/start.png" else "target/start-${page + 1}.png"
            // The quality of 100 has no effect for PNG, which is lossless.
            FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- screenshot: $png ---")
        }
    }
}
