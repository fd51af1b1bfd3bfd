package com.syvefen.readerslauncher

import android.net.Uri
import android.text.TextPaint
import com.syvefen.readerslauncher.books.UnsupportedBookException
import com.syvefen.readerslauncher.ui.asinIn
import com.syvefen.readerslauncher.ui.layoutChapter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BooksRulesTest {
    private val text = (1..50).joinToString("\n") { "line $it" }
    private fun paint(size: Float) = TextPaint().apply { textSize = size }

    @Test
    fun chapterLayoutCutsWholeLinesIntoPagesAndFindsThePageOfAnOffset() {
        val lines = layoutChapter(text, paint(20f), 1000, 100_000).layout
        val five = lines.getLineBottom(4) - lines.getLineTop(0)
        val l = layoutChapter(text, paint(20f), 1000, five)
        assertEquals((0 until 50 step 5).toList(), l.pageStarts)
        for (p in 0 until l.pageCount) assertTrue(l.pageBottom(p) - l.pageTop(p) <= five)
        assertEquals(l.layout.height, l.pageBottom(9))
        val third = l.pageStartChar(3)
        assertEquals(text.indexOf("line 16"), third)
        assertEquals(3, l.pageFor(third))
        assertEquals(2, l.pageFor(third - 1))
        assertEquals(0, l.pageFor(-1))
        assertEquals(9, l.pageFor(Int.MAX_VALUE))
    }

    @Test
    fun asinInTakesABareAsinOrOneInsideAStoreLink() {
        assertEquals("B00TALE123", asinIn(" b00tale123 "))
        assertEquals("B00TALE123", asinIn("https://www.amazon.com/Tale/dp/B00TALE123/ref=sr_1"))
        assertEquals("B00TALE123", asinIn("https://www.amazon.de/gp/product/B00TALE123?tag=x"))
        assertEquals("B00TALE123", asinIn("https://www.amazon.com/s?k=tale&asin=B00TALE123"))
        assertNull(asinIn("https://www.amazon.com/"))
        assertNull(asinIn("a tale"))
    }

    @Test
    fun aFileOfAnotherKindIsUnsupportedAndLeavesTheSlotAlone() {
        val app = TestHost.app
        val before = app.books.state.value
        val pdf = File(app.cacheDir, "scan.pdf").apply { writeText("%PDF-1.4") }
        val failure = app.books.importInto(0, Uri.fromFile(pdf)).exceptionOrNull()
        assertTrue(failure is UnsupportedBookException)
        val broken = File(app.cacheDir, "broken.epub").apply { writeText("not a zip") }
        assertTrue(app.books.importInto(0, Uri.fromFile(broken)).isFailure)
        assertEquals(before, app.books.state.value)
        assertEquals(0, File(app.filesDir, "books").list().orEmpty().size)
    }
}
