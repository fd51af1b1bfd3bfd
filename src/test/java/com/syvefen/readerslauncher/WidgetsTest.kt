/*
 * Checks how the launcher adds, hosts, resizes, reorders and restores app widgets and built-in
 * tiles, under Robolectric with the SystemWidgetHost shadow. That shadow records every id the
 * launcher releases in a static list, cleared per test in init. It also starts configure
 * activities for result so the tests can read and answer them. provider registers an installed
 * widget provider, pick opens the picker and taps a row, and answerBind plays the bind dialog.
 * hold presses a LongPressHost and runs the looper past the long-press timeout. Each test then
 * checks the store's tiles, the released ids, toasts and view heights.
 */
package com.syvefen.readerslauncher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.AlarmClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewConfiguration
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.syvefen.readerslauncher.TestHost.app
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.WordTile
import com.syvefen.readerslauncher.ui.Screen
import com.syvefen.readerslauncher.widgets.LongPressHost
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetHost
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The system's side of AppWidgetHost that Robolectric leaves out: released ids, configure activities. */
@Implements(AppWidgetHost::class)
class SystemWidgetHost : ShadowAppWidgetHost() {
    /**
     * Only records the id, so tests can assert which ids were given back and in what order.
     */
    @Implementation
    fun deleteAppWidgetId(id: Int) { released += id }

    /**
     * Starts the configure component of the provider bound to id, for result with the caller's
     * request code, so shadowOf(activity) sees it and receiveResult can answer. The id must
     * already be bound, or the info lookup has nothing to read.
     */
    @Implementation
    fun startAppWidgetConfigureActivityForResult(activity: Activity, id: Int, flags: Int, code: Int, options: Bundle?) {
        val info = AppWidgetManager.getInstance(activity).getAppWidgetInfo(id)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure), code)
    }

    /**
     * Static, so it outlives each test instance, which is why WidgetsTest clears it in init.
     */
    companion object { val released = mutableListOf<Int>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWidgetHost::class])
class WidgetsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use shadows whatever widgetManager app holds at that moment.
     */
    private val widgets get() = shadowOf(app.widgetManager)

    init { SystemWidgetHost.released.clear() }

    /**
     * Runs block on the UI thread, then waits until Compose is idle, so later assertions see its
     * effects.
     */
    private fun ui(block: () -> Unit) { rule.runOnUiThread(block); rule.waitForIdle() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun widgetTiles() = app.store.state.value.tiles.filterIsInstance<AppWidgetTile>()

    /** An app-widget provider of an installed app; [setup] gives it a reconfigurable configure activity. */
    private fun provider(name: String, minHeight: Int, setup: Boolean = false): AppWidgetProviderInfo {
        // Installs the package first, so the provider belongs to an installed app; the restore
        // test relies on this to tell it from a missing one.
        TestHost.installApp("org.example.wx", "Weather Co")
        val cn = ComponentName("org.example.wx", "org.example.wx.$name")
        // minHeight decides the tile's cells: in these tests 110 gives 4 cells and 10 gives 2.
        return AppWidgetProviderInfo().apply {
            provider = cn
            @Suppress("DEPRECATION")
            label = name
            this.minHeight = minHeight
            providerInfo = ActivityInfo().apply {
                packageName = cn.packageName; this.name = cn.className; nonLocalizedLabel = name
                applicationInfo = ApplicationInfo().apply { packageName = cn.packageName; uid = Process.myUid() }
            }
            // Only providers built with setup have a configure component and the reconfigurable
            // flag, which the Configure menu item and the configure step after binding depend on.
            if (setup) {
                configure = ComponentName(cn.packageName, "org.example.wx.Setup")
                widgetFeatures = AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE
            }
        }.also { widgets.addInstalledProvider(it) }
    }

    /** Taps [row] in the widget picker. */
    private fun pick(row: String) {
        ui { rule.activity.nav.push(Screen.WidgetPicker) }
        // The picker is a scrolling list that may not have composed a far row yet, so it is
        // scrolled into place before the click.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(row))
        rule.onNodeWithText(row).performClick()
    }

    /** Plays the system's bind dialog for the request the launcher just made: bound when [ok]. */
    private fun answerBind(info: AppWidgetProviderInfo, ok: Boolean): Int {
        // Takes the next recorded start-for-result, which must be the launcher's bind request; the
        // id it carries is the one the launcher allocated.
        val ask = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.action)
        val id = ask.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // Binding on the shadow manager before the result is delivered means that, when ok, the id
        // is already bound once the launcher handles RESULT_OK.
        if (ok) widgets.bindAppWidgetId(id, info.provider)
        ui { shadowOf(rule.activity).receiveResult(ask, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
        return id
    }

    private fun hosts(): List<LongPressHost> {
        // Search stops at a LongPressHost, so hosts nested inside one are not listed; other
        // ViewGroups are searched depth first.
        fun find(v: View): List<LongPressHost> = (v as? LongPressHost)?.let { listOf(it) } ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        // getLocationInWindow fills [x, y], so index 1 sorts the hosts top to bottom in the
        // window.
        return find(rule.activity.window.decorView).sortedBy { IntArray(2).also(it::getLocationInWindow)[1] }
    }

    private fun hostView(): View = hosts().first()

    /** Touches [host] at one spot with [actions] (a finger held down by default), then waits past the long-press timeout. */
    private fun hold(host: View, actions: List<Int> = listOf(MotionEvent.ACTION_DOWN)) {
        // Every event has down time 0 and lands at (5, 5) in the host's coordinates; with only
        // ACTION_DOWN the finger stays down.
        ui { actions.forEach { host.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, 5f, 5f, 0)) } }
        // Advances the main looper 10 ms past the long-press timeout, so a pending long press
        // fires unless an ACTION_UP cancelled it.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10L, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun pickingABuiltinAddsItsTileOrOpensItsSetup() {
        // A builtin without setup should add its tile and return to Home, while Calendar should
        // open its setup screen instead.
        pick("Word of the day")
        assert(app.store.state.value.tiles.single() is WordTile)
        assertEquals(Screen.Home, rule.activity.nav.current)
        pick("Calendar")
        assertEquals(listOf(Screen.Home, Screen.CalendarSetup()), listOf(Screen.Home, rule.activity.nav.current))
    }

    @Test
    fun pickingAProviderAddsABoundTileSizedFromMinHeight() {
        val info = provider("Forecast", minHeight = 110)
        // The shadow host will hand out 7 as the next id.
        shadowOf(app.widgetHost).setAppWidgetIdToAllocate(7)
        pick("Forecast")
        assertEquals(7, answerBind(info, ok = true))
        val tile = widgetTiles().single()
        assertEquals(listOf(7, 4, "Forecast", info.provider.flattenToString()), listOf(tile.appWidgetId, tile.cells, tile.label, tile.provider))
        // Neither placeholder ("Widget not placed", "Widget app not installed") may show once the
        // widget is bound.
        assert(!shown("Widget"))
        // a small widget takes two cells at least
        val small = provider("Small", minHeight = 10)
        pick("Small")
        answerBind(small, ok = true)
        assertEquals(2, widgetTiles().last().cells)
        // Successful binds release nothing.
        assertEquals(emptyList<Int>(), SystemWidgetHost.released)
    }

    @Test
    fun aFullPageRefusesAndEveryFailureReleasesTheId() {
        val info = provider("Forecast", minHeight = 110)
        val setup = provider("Agenda", minHeight = 110, setup = true)
        shadowOf(app.widgetHost).setAppWidgetIdToAllocate(3)
        // The ids 3, 3 and 5 are released in turn: bind refused for Forecast, configure cancelled
        // for Agenda, then no room on the full page.
        pick("Forecast")
        answerBind(info, ok = false)
        pick("Agenda")
        answerBind(setup, ok = true)
        val configure = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(setup.configure, configure.component)
        ui { shadowOf(rule.activity).receiveResult(configure, Activity.RESULT_CANCELED, null) }
        shadowOf(app.widgetHost).setAppWidgetIdToAllocate(5)
        // pageCells / 4 ClockTiles (6 for a 24-cell page) are expected to leave no room for a
        // 4-cell widget.
        app.store.update { HomeState(tiles = List(app.pageCells / 4) { ClockTile() }) }
        pick("Forecast")
        answerBind(info, ok = true)
        assertEquals("No room left on this page", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(3, 3, 5), SystemWidgetHost.released)
        // No failure may leave a widget tile behind.
        assertEquals(emptyList<AppWidgetTile>(), widgetTiles())
    }

    @Test
    fun hostedWidgetShowsAtItsHeightCyclesAndConfiguresAndRestoredBindsOnTap() {
        val info = provider("Agenda", minHeight = 110, setup = true)
        // Binding id 4 directly lets the tile be hosted without any bind dialog.
        widgets.bindAppWidgetId(4, info.provider)
        app.store.update { HomeState(tiles = listOf(AppWidgetTile(appWidgetId = 4, cells = 8, label = "Agenda"))) }
        rule.waitForIdle()
        // One cell's height in pixels, taken while the tile spans 8 cells, is the yardstick for
        // the resize check.
        val cell = hostView().height / 8f
        // a short tap opens no menu
        hold(hostView(), listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        rule.onNodeWithText("Height", substring = true).assertDoesNotExist()
        hold(hostView())
        // From 8 cells, the Height item moves the tile to 2 cells.
        rule.onNodeWithText("Height: 8").performClick()
        assertEquals(2, widgetTiles().single().cells)
        rule.waitForIdle()
        // With an 800 px view, a cell is 100 px and the resized view should be 200 px, within 1
        // px.
        assertEquals(cell * 2, hostView().height.toFloat(), 1f)
        // the next menu is the tile's as it is now
        hold(hostView())
        rule.onNodeWithText("Height: 2").assertExists()
        rule.onNodeWithText("Configure").performClick()
        // Configure reaches the provider's configure activity through the shadow's
        // startAppWidgetConfigureActivityForResult.
        assertEquals(info.configure, shadowOf(rule.activity).nextStartedActivityForResult.intent.component)

        // a restored tile of an installed provider binds on tap; one whose provider is gone shows its label
        val plain = provider("Forecast", minHeight = 110)
        // Id -1 stands for a restored tile that has no bound widget yet.
        app.store.update {
            HomeState(tiles = listOf(
                AppWidgetTile(appWidgetId = -1, label = "Forecast", provider = plain.provider.flattenToString()),
                AppWidgetTile(appWidgetId = -1, label = "Radar", provider = "org.example.gone/.Radar"),
            ))
        }
        rule.onNodeWithText("Widget app not installed · Radar").assertExists()
        shadowOf(app.widgetHost).setAppWidgetIdToAllocate(9)
        rule.onNodeWithText("Widget not placed · Forecast").performClick()
        answerBind(plain, ok = true)
        // Only the tapped tile gets an id (9); the tile whose app is gone keeps -1.
        assertEquals(listOf(9, -1), widgetTiles().map { it.appWidgetId })
    }

    @Test
    fun widgetViewsFollowTheirTilesWhenTheOrderChanges() {
        val info = provider("Agenda", minHeight = 110)
        widgets.bindAppWidgetId(1, info.provider)
        widgets.bindAppWidgetId(2, info.provider)
        app.store.update { HomeState(tiles = listOf(AppWidgetTile(appWidgetId = 1, cells = 4, label = "A"), AppWidgetTile(appWidgetId = 2, cells = 5, label = "B"))) }
        rule.waitForIdle()
        // hosts()[1] is the lower host, tile B with id 2 and 5 cells.
        hold(hosts()[1])
        rule.onNodeWithText("Move up").performClick()
        rule.waitForIdle()
        // Each host's first child must be the AppWidgetHostView; after the move, the top-to-bottom
        // ids read 2, 1, so the views moved with their tiles.
        assertEquals(listOf(2, 1), hosts().map { (it.getChildAt(0) as AppWidgetHostView).appWidgetId })
        hold(hosts()[0])
        // The top host's menu must be B's, with 5 cells, showing that the menu follows the moved
        // tile too.
        rule.onNodeWithText("Height: 5").assertExists()
    }

    @Test
    fun clockShowsTheTimeAndOpensTheAlarms() {
        app.store.update { HomeState(tiles = listOf(ClockTile())) }
        // "h:mm" is the 12-hour time without a leading zero, such as 9:05.
        rule.onNodeWithText(SimpleDateFormat("h:mm").format(Date(System.currentTimeMillis()))).performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).nextStartedActivity.action)
    }
}
