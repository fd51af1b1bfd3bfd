/*
 * Checks that the settings screen's left and right side rows can be set to an app, to a book by
 * its ID, or to a book page, and that swipes on the home screen open what each side holds. Rows
 * are driven through their menus. The app picker is answered by calling its pick callback
 * directly, and opened activities are read from Robolectric's record of started intents.
 */
package com.syvefen.readerslauncher

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.ui.PickMode
import com.syvefen.readerslauncher.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SideSlotsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the row's menu, then picks the item by its text.
     */
    private fun menu(row: String, item: String) {
        rule.onNodeWithText(row).performScrollTo().performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** The side row's menu, "An app", and the app picker's choice of [ref]. */
    private fun chooseApp(row: String, ref: AppRef) {
        menu(row, "An app")
        val nav = rule.activity.nav
        // Answers the picker without touching its list. This works only while the top screen is
        // Apps in Single mode; otherwise the casts fail.
        rule.runOnUiThread { ((nav.current as Screen.Apps).mode as PickMode.Single).onPick(ref) }
    }

    @Test
    fun sideRowsSetAnAppOrAKindleBookAndHomeSwipesOpenThem() {
        val app = TestHost.app
        val mail = TestHost.installApp("org.example.mail", "Mail")
        val kindle = TestHost.installApp("com.amazon.kindle", "Kindle")
        val nav = rule.activity.nav
        rule.runOnUiThread { nav.push(Screen.Settings) }
        chooseApp("Right side", mail)
        rule.onNodeWithText("Mail").assertExists()
        chooseApp("Left side", kindle)
        menu("Left side", "Kindle book (ASIN)")
        // A whole product link is pasted, and the row that follows shows only the ID part of it.
        rule.onNode(hasSetTextAction()).performTextReplacement("https://www.amazon.com/Tale/dp/B00TALE123/ref=sr_1")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Kindle · B00TALE123").assertExists()

        rule.runOnUiThread { nav.home() }
        // A left swipe opens the right side's app and a right swipe opens the left side's book;
        // each is read back as the next started intent.
        rule.onRoot().performTouchInput { swipeLeft() }
        assertEquals(mail.activity, shadowOf(app).nextStartedActivity.component!!.className)
        rule.onRoot().performTouchInput { swipeRight() }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("kindle://book?action=open&asin=B00TALE123"), open.data)
        assertEquals("com.amazon.kindle", open.`package`)

        // "Kindle app only" keeps the app and drops the book; "Book page" drops the app and opens the page.
        rule.runOnUiThread { nav.push(Screen.Settings) }
        // Keeping only the app turns the row back to the app's own name.
        menu("Left side", "Kindle app only")
        rule.onNodeWithText("Kindle").assertExists()
        menu("Right side", "Book page")
        rule.waitForIdle()
        assertEquals(Screen.Book(1), nav.current)
        // Slot 1 is the right side here: "Book page" was chosen on that row, and the navigator
        // opened Book(1).
        assertNull(app.books.slotApp(1))
        rule.onNodeWithText("Right book").assertExists()
    }
}
