package com.syvefen.readerslauncher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun epub(): File = File(TestHost.app.cacheDir, "tale.epub").also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            fun put(name: String, text: String) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/book.opf"/></rootfiles></container>""")
            put("OEBPS/book.opf", """<package><metadata><dc:title>A Tale</dc:title></metadata><manifest>
                <item id="nav" href="nav.xhtml" properties="nav"/><item id="c1" href="text/one.xhtml"/>
                <item id="c2" href="text/two.xhtml"/><item id="c3" href="text/three.xhtml"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="c3"/></spine></package>""")
            put("OEBPS/nav.xhtml", """<html><body><nav epub:type="toc"><ol><li><a href="text/one.xhtml">First</a></li>
                <li><a href="text/two.xhtml#t">Second</a></li></ol></nav></body></html>""")
            put("OEBPS/text/one.xhtml", "<html><head><title>x</title></head><body>" +
                (1..80).joinToString("") { "<p>Line $it of the first chapter.</p>" } + "</body></html>")
            put("OEBPS/text/two.xhtml", "<html><body><h1>Two</h1><p>The middle.</p></body></html>")
            put("OEBPS/text/three.xhtml", "<html><body><h2>Three</h2><p>The end.</p></body></html>")
        }
    }

    private fun pick(f: File) {
        val shadow = shadowOf(rule.activity)
        val req = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(right: Boolean) = rule.onRoot().performTouchInput {
        click(Offset(if (right) width * 0.8f else width * 0.2f, height / 2f))
    }

    @Test
    fun bookOpensIntoTheLeftSlotReadsByPagesAndChaptersAndKeepsItsPlace() {
        val app = TestHost.app
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("Open a book").performClick()
        pick(epub())
        waitFor("First · Page 1 of")
        rule.onRoot().printToLog("R")
        tap(true)
        waitFor("First · Page 2 of")
        rule.onRoot().performTouchInput { longClick(center) }
        rule.onNodeWithText("Chapters").performClick()
        waitFor("Three")
        rule.onNodeWithText("Second").performClick()
        waitFor("Second · Page 1 of 1")
        tap(true)
        waitFor("Three · Page 1 of 1")
        tap(false); tap(false)
        waitFor("First · Page")
        val pages = app.books.state.value.slots[0]!!
        println(pages)
        tap(false)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onRoot().performTouchInput { swipeRight() }
        waitFor("First · Page")
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val bmp = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { v.draw(android.graphics.Canvas(bmp)) }
        java.io.FileOutputStream("target/$name.png").use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text } }
        println("--- $name: $texts")
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun look() {
        rule.onRoot().performTouchInput { swipeRight() }
        shot("look-empty")
        rule.onNodeWithText("Open a book").performClick()
        pick(epub())
        waitFor("First · Page 1 of")
        shot("look-page1")
        tap(true)
        shot("look-page2")
        rule.onRoot().performTouchInput { longClick(center) }
        shot("look-menu")
        rule.onNodeWithText("Larger text").performClick()
        shot("look-larger")
        rule.onRoot().performTouchInput { longClick(center) }
        rule.onNodeWithText("Chapters").performClick()
        waitFor("Three")
        shot("look-chapters")
    }
}
