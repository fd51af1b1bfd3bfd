package com.syvefen.readerslauncher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.data.Align
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.TextSize
import com.syvefen.readerslauncher.data.ThemeChoice
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.ui.Screen
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    init {
        StandIns.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestHost.app

    private val doc = Uri.parse("content://documents/picked.json")

    /** Opens Settings, taps [row] and answers its document picker with [uri]. */
    private fun pick(row: String, uri: Uri) {
        rule.runOnUiThread { rule.activity.nav.push(Screen.Settings) }
        rule.onNodeWithText(row).performScrollTo().performClick()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
    }

    @Test
    fun exportWritesTheChosenDocumentAndSharesIt() {
        val books = TestHost.installApp("org.example.books", "Books")
        val home = HomeState(tiles = listOf(AppTile(app = books), CategoryTile(name = "Reading", apps = listOf(books))))
        app.store.update { home }
        app.prefs.textSize = TextSize.LARGE
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(doc, out)
        pick("Back up home", doc)

        val b = (LauncherBackup.decode(out.toString()) as LauncherBackup.Read.Ok).backup
        assertEquals(home, b.home)
        assertEquals("LARGE", b.settings.textSize)
        assertEquals(mapOf("org.example.books" to "Books"), b.apps)
        assertEquals(BuildConfig.VERSION_NAME, b.launcher_version)

        rule.onNodeWithText("Saved picked.json").assertExists()
        rule.onNodeWithText("Share backup").performClick()
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(out.toString(), app.contentResolver.openInputStream(shared)!!.reader().readText())

        rule.onNodeWithText("Back up home").performClick()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/x")))
        }
        assertEquals("Could not save the backup", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreListsTheMissingAppAndAppliesHomeAndSettings() {
        val books = TestHost.installApp("org.example.books", "Books")
        val backup = LauncherBackup.Backup(
            settings = LauncherBackup.Settings(theme = "LIGHT", textSize = "LARGE", align = "NOWHERE"),
            home = HomeState(tiles = listOf(AppTile(id = "a", app = books), AppTile(id = "g", app = AppRef("org.example.gone", "org.example.gone.Main")))),
            apps = mapOf("org.example.gone" to "Gone Reader", "org.example.books" to "Books"),
        )
        shadowOf(app.contentResolver).registerInputStream(doc, LauncherBackup.encode(backup).byteInputStream())
        app.store.update { HomeState(tiles = listOf(CategoryTile(name = "Changed"))) }
        app.prefs.align = Align.CENTER
        pick("Restore backup", doc)

        rule.onNodeWithText("Gone Reader").assertExists()
        rule.onNodeWithText("org.example.gone · home").performClick()
        assertEquals("market://details?id=org.example.gone", shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithText("Books").assertDoesNotExist()

        rule.onNodeWithText("Restore anyway").performClick()
        rule.waitUntil(5000) { rule.activity.nav.current == Screen.Home }
        assertEquals(listOf(AppTile(id = "a", app = books)), app.store.state.value.tiles)
        val s = app.prefs.settings.value
        assertEquals(listOf(ThemeChoice.LIGHT, TextSize.LARGE), listOf(s.theme, s.textSize))
        assertEquals(Align.LEFT, s.align)
        rule.onNodeWithText("Books").assertExists()
    }
}
