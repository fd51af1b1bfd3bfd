package com.syvefen.readerslauncher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.Grid
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.stubs.StandIns
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        TestHost.app.store.update {
            HomeState(
                tiles = listOf(ClockTile(), AppTile(app = books), AppTile(app = mail), CategoryTile(name = "Travel", apps = listOf(maps))),
                grid = Grid(slots = listOf(books, mail, null, maps, null)),
            )
        }
        rule.waitForIdle()
        Thread.sleep(1000) // the grid bar's icons are drawn off the main thread
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("--- screen ---")
        texts.forEach(::println)
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { v.draw(Canvas(bmp)) }
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot: target/start.png ---")
    }
}
