package com.syvefen.readerslauncher

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.syvefen.readerslauncher.TestHost.app
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.ui.Screen
import com.syvefen.readerslauncher.ui.openDrawer
import com.syvefen.readerslauncher.ui.openRecents
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AppsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun ui(block: () -> Unit) { rule.runOnUiThread(block); rule.waitForIdle() }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun drawerFiltersAndLaunches() {
        TestHost.installApp("org.example.books", "Books")
        val mail = TestHost.installApp("org.example.mail", "Mail")
        ui { openDrawer(rule.activity.nav) }
        rule.onNode(hasSetTextAction()).performTextInput("ma")
        assert(!shown("Books"))
        rule.onNodeWithText("Mail").performClick()
        assertEquals(mail.activity, started().component?.className)
    }

    @Test
    fun pickerHandsTheAppToAddApp() {
        val books = TestHost.installApp("org.example.books", "Books")
        rule.onNodeWithText("Nothing here yet. Long-press for the menu.").performTouchInput { longClick() }
        rule.onNodeWithText("Add app").performClick()
        rule.onNodeWithText("Choose an app").assertExists()
        rule.onNodeWithText("Books").performClick()
        assertEquals(books, (app.store.state.value.tiles.single() as AppTile).app)
        assertEquals(Screen.Home, rule.activity.nav.current)
    }

    @Test
    fun drawerMenuAddsAndHidesAndHiddenUnhides() {
        val books = TestHost.installApp("org.example.books", "Books")
        ui { openDrawer(rule.activity.nav) }
        rule.onNodeWithText("Books").performTouchInput { longClick() }
        rule.onNodeWithText("Add to home").performClick()
        assertEquals(books, (app.store.state.value.tiles.single() as AppTile).app)
        rule.onNodeWithText("Books").performTouchInput { longClick() }
        rule.onNodeWithText("Hide").performClick()
        assert(!shown("Books"))
        ui { rule.activity.nav.replace(Screen.Hidden) }
        rule.onNodeWithText("Books").performClick()
        assertEquals(emptyList<AppRef>(), app.store.state.value.hidden)
        ui { rule.activity.nav.replace(Screen.Apps()) }
        rule.onNodeWithText("Books").assertExists()
    }

    @Test
    fun drawerOrdersByRenamedLabelAndSearchIgnoresCase() {
        TestHost.installApp("org.example.books", "Books")
        val mail = TestHost.installApp("org.example.mail", "Mail")
        val zeta = TestHost.installApp("org.example.zeta", "Zeta")
        TestHost.installApp("org.example.apps", "apps")
        app.store.update { it.copy(renames = mapOf(zeta.key to "Atlas"), hidden = listOf(mail)) }
        ui { openDrawer(rule.activity.nav) }
        val labels = listOf("apps", "Atlas", "Books")
        val tops = labels.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assert(!shown("Zeta") && !shown("Mail"))
        rule.onNode(hasSetTextAction()).performTextInput("  AP ")
        assert(shown("apps") && !shown("Atlas") && !shown("Books"))
        rule.onNode(hasSetTextAction()).performTextReplacement("xyz")
        rule.onNodeWithText("No apps").assertExists()
    }

    @Test
    fun recentsAskForAccessThenListNewestFirst() {
        val books = TestHost.installApp("org.example.books", "Books")
        TestHost.installApp("org.example.mail", "Mail")
        TestHost.installApp("org.example.maps", "Maps")
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        usage.addEvent("org.example.books", now - 3000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("org.example.mail", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("org.example.books", now - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        ui { openRecents(rule.activity.nav) }
        assert(!shown("Books"))
        rule.onNodeWithText("Allow usage access to see recent apps").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)

        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        val tops = listOf("Books", "Mail").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assert(!shown("Maps") && !shown("Allow usage access to see recent apps"))
        rule.onNodeWithText("Books").performClick()
        assertEquals(books.activity, started().component?.className)
    }

    @Test
    fun uninstallOfAWorkAppNamesItsProfile() {
        val work = UserHandle.of(10)
        shadowOf(app.getSystemService(UserManager::class.java)).addUserProfile(work)
        // Without a label the row shows the package name.
        val info = ActivityInfo().apply {
            packageName = "org.example.mail"; name = "org.example.mail.Main"; applicationInfo = ApplicationInfo().apply { packageName = "org.example.mail" }
        }
        val entry = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java, ClassParameter.from(Context::class.java, app),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0), work)),
        )
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(work, entry)
        ui { openDrawer(rule.activity.nav) }
        rule.onNodeWithText("org.example.mail").performTouchInput { longClick() }
        rule.onNodeWithText("Uninstall").performClick()
        val intent = started()
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals(work, intent.getParcelableExtra(Intent.EXTRA_USER, UserHandle::class.java))
    }
}
