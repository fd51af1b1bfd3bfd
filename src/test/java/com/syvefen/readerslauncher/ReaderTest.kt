/*
 * Runs the book reader end to end. A test opens a side slot from Home, answers the document picker
 * with a file it wrote itself, and follows the reader through its bottom row, "chapter · Page n of
 * m". Pages turn with taps at 80% or 20% of the width, the menu opens with a long press in the
 * center, and leaving is the back button. The slot and the reading place must survive reopening
 * the slot, recreating the activity and changing the text size.
 */
package com.syvefen.readerslauncher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.syvefen.readerslauncher.ui.Screen
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** A small EPUB: contents (nav) name two chapters, the third has only a heading. */
    private fun epub(): File = File(TestHost.app.cacheDir, "tale.epub").also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            fun put(name: String, text: String) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            // The archive holds mimetype, a container.xml pointing at the package file, a spine of
            // three chapters, and a nav that names only the first two.
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/book.opf"/></rootfiles></container>""")
            put("OEBPS/book.opf", """<package><metadata><dc:title>A Tale</dc:title></metadata><manifest>
                <item id="nav" href="nav.xhtml" properties="nav"/><item id="c1" href="text/one.xhtml"/>
                <item id="c2" href="text/two.xhtml"/><item id="c3" href="text/three.xhtml"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="c3"/></spine></package>""")
            // Second's link carries an anchor, #t, yet the jump is expected to land on that
            // chapter's page 1.
            put("OEBPS/nav.xhtml", """<html><body><nav epub:type="toc"><ol><li><a href="text/one.xhtml">First</a></li>
                <li><a href="text/two.xhtml#t">Second</a></li></ol></nav></body></html>""")
            // Eighty paragraphs make the first chapter span several pages. The row names it First,
            // from the nav, rather than by its title element.
            put("OEBPS/text/one.xhtml", "<html><head><title>x</title></head><body>" +
                (1..80).joinToString("") { "<p>Line $it of the first chapter.</p>" } + "</body></html>")
            put("OEBPS/text/two.xhtml", "<html><body><h1>Two</h1><p>The middle.</p></body></html>")
            // The nav leaves this chapter out, so the row names it by its heading, Three.
            put("OEBPS/text/three.xhtml", "<html><body><h2>Three</h2><p>The end.</p></body></html>")
        }
    }

    /** Answers the open-document picker with [f]. */
    private fun pick(f: File) {
        // Must follow the tap that opened the picker: it takes the next request for a result,
        // checks it is ACTION_OPEN_DOCUMENT, and answers RESULT_OK with the file's URI.
        val shadow = shadowOf(rule.activity)
        val req = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * Matches a substring, so "First · Page" is found whatever the page number.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The reader's bottom row: chapter · page n of m. */
    private fun row(): String = rule.onNode(hasText(" · Page ", substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    private fun tap(right: Boolean) = rule.onRoot().performTouchInput {
        click(Offset(if (right) width * 0.8f else width * 0.2f, height / 2f))
    }

    @Test
    fun aBookOpenedIntoTheLeftSlotReadsByPagesAndChaptersAndKeepsItsPlace() {
        // A right swipe on Home opens the left slot.
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("Open a book").performClick()
        pick(epub())
        waitFor("First · Page 1 of")
        tap(true)
        waitFor("First · Page 2 of")
        // While a book is open the window keeps the screen on, and after back the flag is cleared.
        assertTrue(rule.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        rule.onRoot().performTouchInput { longClick(center) }
        // Larger text raises prefs.readerSp to 22.
        rule.onNodeWithText("Larger text").performClick()
        assertEquals(22, TestHost.app.prefs.readerSp)
        rule.onRoot().performTouchInput { longClick(center) }
        rule.onNodeWithText("Chapters").performClick()
        // The Chapters list also names Three, which the nav left out.
        waitFor("Three")
        rule.onNodeWithText("Second").performClick()
        waitFor("Second · Page 1 of 1")
        // A forward tap on Second's only page moves into the next chapter.
        tap(true)
        waitFor("Three · Page 1 of 1")
        // The first backward tap goes from Three to Second, and the second from Second into First.
        tap(false)
        tap(false)
        // Back across a chapter lands on its last page.
        waitFor("First · Page")
        val last = row()
        val (n, m) = Regex("Page (\\d+) of (\\d+)").find(last)!!.destructured
        assertEquals(m, n)
        // One more backward tap moves the place; closing and reopening the slot must show the same
        // row.
        tap(false)
        val before = row()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(0, rule.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        rule.onRoot().performTouchInput { swipeRight() }
        waitFor("First · Page")
        assertEquals(before, row())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSavedPositionSurvivesAReopenAndAnotherTextSize() {
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("Open a book").performClick()
        pick(epub())
        waitFor("First · Page 1 of")
        // Three forward taps go from page 1 to page 4.
        repeat(3) { tap(true) }
        waitFor("First · Page 4 of")
        val at = row()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onRoot().performTouchInput { swipeRight() }
        waitFor("First · Page")
        assertEquals(at, row())
        // The place survives recreating the activity, so it is kept outside the activity instance.
        rule.activityRule.scenario.recreate()
        rule.onRoot().performTouchInput { swipeRight() }
        waitFor("First · Page")
        assertEquals(at, row())
        // Two steps larger and two smaller end at the starting size, and the row must name the
        // same page as before.
        for (size in listOf("Larger text", "Larger text", "Smaller text", "Smaller text")) {
            rule.onRoot().performTouchInput { longClick(center) }
            rule.onNodeWithText(size).performClick()
            rule.waitForIdle()
        }
        assertEquals(at, row())
    }

    @Test
    fun anUnsupportedFileIsRefusedAndATextFileReadsAsOneChapter() {
        val app = TestHost.app
        // Opens the right slot directly through nav, on the UI thread.
        rule.runOnUiThread { rule.activity.nav.push(Screen.Book(1)) }
        rule.onNodeWithText("Open a book").performClick()
        // A file named .pdf with a PDF header is refused with a message, and slot 1 stays empty.
        pick(File(app.cacheDir, "scan.pdf").apply { writeText("%PDF-1.4") })
        waitFor("This file type is not supported")
        assertNull(app.books.state.value.slots[1])
        rule.onNodeWithText("Open a book").performClick()
        // A plain text file with \r\n line ends reads as one chapter named after the file without
        // its extension, one page long.
        pick(File(app.cacheDir, "notes.txt").apply { writeText("Plain words.\r\nMore words.") })
        waitFor("notes · Page 1 of 1")
        rule.onRoot().performTouchInput { longClick(center) }
        // Remove book from the menu empties slot 1 and brings back "Open a book".
        rule.onNodeWithText("Remove book").performClick()
        waitFor("Open a book")
        assertNull(app.books.state.value.slots[1])
    }
}
