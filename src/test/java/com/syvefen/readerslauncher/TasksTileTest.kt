/*
 * Checks the tasks tile and its setup screen against two task sources installed through TestHost,
 * with StandIns.install() run in init before the activity starts. Tests grant or withhold each
 * source's read and write permissions, then go through setup to pick a list. They check the stored
 * TasksTile fields, what the tile shows, the rows written to the source's provider and the intents
 * it starts. Lists and tasks load asynchronously, so each step waits with waitFor for the text it
 * needs before going on.
 */
package com.syvefen.readerslauncher

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksTileTest {
    init {
        StandIns.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestHost.app
    /**
     * The second source's read and write permissions; tests grant both so its lists can load.
     */
    private val openTasks = arrayOf("org.dmfs.permission.READ_TASKS", "org.dmfs.permission.WRITE_TASKS")

    /**
     * Polls the node tree for up to five seconds until some node shows the text, and fails the
     * test on timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The stand-in's tasks of [authority]: title to status. */
    private fun tasks(authority: String) =
        app.contentResolver.query(Uri.parse("content://$authority/tasks"), arrayOf("title", "status"), null, null, null)!!
            .use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }

    private fun setup() = rule.runOnUiThread { rule.activity.nav.push(Screen.TasksSetup()) }

    /**
     * The "+" button opens a text dialog, where the title is typed and confirmed with OK.
     */
    private fun addTask(title: String) {
        rule.onNodeWithText("+").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(title)
        rule.onNodeWithText("OK").performClick()
    }

    @Test
    fun setupAddsATileThatPagesCompletesAndAddsTasks() {
        TestHost.installApp("org.tasks", "Tasks.org")
        TestHost.installApp("org.dmfs.tasks", "OpenTasks")
        // Both sources are installed, but only the second is granted access.
        shadowOf(app).grantPermissions(*openTasks)
        setup()
        rule.onNodeWithText("OpenTasks").performClick()
        waitFor("Inbox")
        rule.onNodeWithText("Inbox").performClick()
        // single() fails unless setup added exactly one tile.
        val tile = app.store.state.value.allTiles.single() as TasksTile
        assertEquals(listOf("Inbox", "opentasks"), listOf(tile.listTitle, tile.source))

        waitFor("Water the plants")
        // The header shows the list name and page 1 of 2; a left swipe brings up the second page.
        rule.onNodeWithText("inbox   1/2").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Call the library").assertIsDisplayed()
        rule.onNodeWithText("☐").performClick()
        waitFor("inbox")
        rule.onNodeWithText("Water the plants").assertIsDisplayed()
        // After the box is ticked, the provider holds status 2 for that task.
        assertEquals(2, tasks("org.dmfs.tasks")["Call the library"])

        addTask("Return the atlas")
        waitFor("inbox   1/2")
        // A task added from the tile is written with status 0, and the list grows back to two
        // pages.
        assertEquals(0, tasks("org.dmfs.tasks")["Return the atlas"])
        rule.onNodeWithText("inbox   1/2").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Return the atlas").performClick()
        // Tapping a task starts an activity in the source's package instead of editing the task on
        // the tile.
        assertEquals("org.dmfs.tasks", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun setupTakesTheOnlyInstalledSourceAndSendsToTheStoreForAnother() {
        TestHost.installApp("org.tasks", "Tasks.org")
        // Only the first source is installed and granted, so setup shows its lists at once.
        shadowOf(app).grantPermissions("org.tasks.permission.READ_TASKS", "org.tasks.permission.WRITE_TASKS")
        setup()
        waitFor("Reading")
        rule.onNodeWithText("Choose a task list").assertIsDisplayed()
        // The second source is not installed, so tapping it starts a VIEW intent for its page
        // instead.
        rule.onNodeWithText("OpenTasks").performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://projects.example/tasks-android", store.action to store.dataString)
        rule.onNodeWithText("Reading").performClick()
        // The chosen list is stored on the tile with the source name "tasks.org".
        assertEquals("tasks.org", (app.store.state.value.allTiles.single() as TasksTile).source)
    }

    @Test
    fun aTileWhoseSourceIsNotReadyLeadsToTheSetupThatAsksAndChangesIt() {
        TestHost.installApp("org.dmfs.tasks", "OpenTasks")
        val tile = TasksTile(listId = "1", listTitle = "Inbox", source = "opentasks")
        app.store.update { HomeState(tiles = listOf(tile)) }
        // Without permission, the tile offers no "+" and shows a setup link instead.
        rule.onNodeWithText("+").assertDoesNotExist()
        rule.onNodeWithText("Set up tasks").performClick()
        rule.onNodeWithText("Allow access to tasks").assertIsDisplayed()
        // Robolectric records the permission request so the test can answer it.
        val ask = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(openTasks.toList(), ask.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*openTasks)
        @Suppress("DEPRECATION")
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0, 0)) }
        waitFor("Reading")
        rule.onNodeWithText("Reading").performClick()
        // Picking a new list keeps the tile's source and replaces only its list ID and title.
        assertEquals(listOf(tile.copy(listId = "2", listTitle = "Reading")), app.store.state.value.allTiles)
        waitFor("Finish chapter 3")
    }

    @Test
    fun aTaskTheAppRefusesIsHandedToTheApp() {
        TestHost.installApp("org.dmfs.tasks", "OpenTasks")
        shadowOf(app).grantPermissions(*openTasks)
        // List 9 is absent from the provider, so the tile shows "No tasks".
        app.store.update { HomeState(tiles = listOf(TasksTile(listId = "9", listTitle = "Gone", source = "opentasks"))) }
        waitFor("No tasks")
        addTask("Buy milk")
        // Waits until the hand-off intent has been started, since adding finishes asynchronously.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val handed = shadowOf(app).nextStartedActivity
        assertEquals(
            listOf(Intent.ACTION_SEND, "org.dmfs.tasks", "Buy milk"),
            listOf(handed.action, handed.`package`, handed.getStringExtra(Intent.EXTRA_TEXT)),
        )
        // The refused task is handed over as shared text, and no row is left in the provider.
        assertEquals(null, tasks("org.dmfs.tasks")["Buy milk"])
    }
}
