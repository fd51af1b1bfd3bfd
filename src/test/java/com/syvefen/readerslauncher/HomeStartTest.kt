/*
 * On a fresh start, MainActivity shows the empty-home hint. As soon as the store gets a category
 * tile and a notes tile, both labels appear with no other action, the notes tile under its app's
 * name.
 */
package com.syvefen.readerslauncher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.NotesTile
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheHomePageWithItsTiles() {
        // The app is taken from the running activity rather than from TestHost.
        val app = rule.activity.application as App
        rule.onNodeWithText("Nothing here yet. Long-press for the menu.").assertIsDisplayed()
        app.store.update { HomeState(tiles = listOf(CategoryTile(name = "Reading"), NotesTile())) }
        rule.onNodeWithText("Reading").assertIsDisplayed()
        rule.onNodeWithText("Reader's Notes").assertIsDisplayed()
    }
}
