/*
 * Hosts the launcher's Compose UI. It reads the settings flow, works out dark mode, applies the
 * status bar, bar icon colours and orientation to the window, and provides colours, typography and
 * haptics to whichever screen [nav] points at. The widget host listens only between onStart and
 * onStop. Widget binding and configuring go through activity results: each request takes a fresh
 * code from nextRequest, its callback waits in pending, and onActivityResult removes it and calls
 * it. Restored widget tiles are bound one at a time, and each tile's result starts the next.
 */
package com.syvefen.readerslauncher

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.syvefen.readerslauncher.backup.RestoreScreen
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.isDark
import com.syvefen.readerslauncher.ui.AppsScreen
import com.syvefen.readerslauncher.ui.ArrangeScreen
import com.syvefen.readerslauncher.ui.BookScreen
import com.syvefen.readerslauncher.ui.ChaptersScreen
import com.syvefen.readerslauncher.ui.DarkColors
import com.syvefen.readerslauncher.ui.HiddenScreen
import com.syvefen.readerslauncher.ui.HomeScreen
import com.syvefen.readerslauncher.ui.LightColors
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalHaptics
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.RecentsScreen
import com.syvefen.readerslauncher.ui.Screen
import com.syvefen.readerslauncher.ui.SettingsScreen
import com.syvefen.readerslauncher.ui.WidgetPickerScreen
import com.syvefen.readerslauncher.ui.readerTypography
import com.syvefen.readerslauncher.widgets.AgendaScreen
import com.syvefen.readerslauncher.widgets.CalendarSetupScreen
import com.syvefen.readerslauncher.widgets.MindfulSetupScreen
import com.syvefen.readerslauncher.widgets.TasksSetupScreen
import com.syvefen.readerslauncher.widgets.WordScreen

/** The home activity: the theme from the settings, the screen on top of [nav], the window flags. */
class MainActivity : ComponentActivity() {
    /**
     * The cast throws unless the process's Application is an App.
     */
    private val app get() = application as App
    val nav = Nav()
    /**
     * Callbacks by request code, waiting for onActivityResult. An entry is removed when its result
     * arrives or when its launch fails, so each callback runs at most once.
     */
    private val pending = mutableMapOf<Int, (Boolean) -> Unit>()
    /**
     * Codes start at 1 and only grow, so no two open requests of this instance share a code.
     */
    private var nextRequest = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val settings by app.prefs.settings.collectAsState()
            val dark = isDark(settings.theme, isSystemInDarkTheme())
            // The effect restarts only when one of these three values changes, so other settings
            // changes leave the window alone.
            LaunchedEffect(settings.showStatusBar, settings.autoRotate, dark) {
                val bars = WindowCompat.getInsetsController(window, window.decorView)
                if (settings.showStatusBar) bars.show(WindowInsetsCompat.Type.statusBars())
                else bars.hide(WindowInsetsCompat.Type.statusBars())
                // In a light theme the bar icons are drawn dark, and in a dark theme they are
                // drawn light.
                bars.isAppearanceLightStatusBars = !dark
                bars.isAppearanceLightNavigationBars = !dark
                // UNSPECIFIED lets the system choose the orientation; with autoRotate off, the
                // activity is locked to portrait.
                requestedOrientation = if (settings.autoRotate) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            CompositionLocalProvider(
                LocalColors provides if (dark) DarkColors else LightColors,
                LocalTypo provides readerTypography(settings),
                LocalHaptics provides settings.haptics,
            ) {
                val screen = nav.current
                // key(screen) drops the previous screen's remembered state whenever nav.current
                // changes to an unequal value, so each screen starts fresh.
                key(screen) {
                    when (screen) {
                        Screen.Home -> HomeScreen(nav, app)
                        Screen.Settings -> SettingsScreen(nav, app)
                        Screen.WidgetPicker -> WidgetPickerScreen(nav, app)
                        Screen.Arrange -> ArrangeScreen(nav, app)
                        Screen.Hidden -> HiddenScreen(nav, app)
                        Screen.Restore -> RestoreScreen(nav, app)
                        Screen.Word -> WordScreen(nav, app)
                        Screen.Recents -> RecentsScreen(nav, app)
                        is Screen.Book -> BookScreen(nav, app, screen.slot)
                        is Screen.Chapters -> ChaptersScreen(nav, app, screen.slot)
                        is Screen.Apps -> AppsScreen(nav, app, screen.mode)
                        is Screen.Agenda -> AgendaScreen(nav, app, screen.tileId)
                        is Screen.CalendarSetup -> CalendarSetupScreen(nav, app, screen.tileId)
                        is Screen.MindfulSetup -> MindfulSetupScreen(nav, app, screen.tileId)
                        is Screen.TasksSetup -> TasksSetupScreen(nav, app, screen.tileId)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Exceptions from the host are swallowed, so onStart and onStop complete whatever the
        // widget host does.
        runCatching { app.widgetHost.startListening() }
    }

    override fun onStop() {
        super.onStop()
        runCatching { app.widgetHost.stopListening() }
    }

    /** The HOME button returns to Home. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents with the HOME category send navigation back to Home. Other new intents keep
        // the current screen.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) nav.home()
    }

    /** Runs the configure activity of widget [appWidgetId]; [onResult] gets whether it was accepted. */
    fun configureWidget(appWidgetId: Int, onResult: (Boolean) -> Unit) {
        // The callback is registered before the launch so that the result can find it by its code.
        val code = nextRequest++
        pending[code] = onResult
        // If the configure activity cannot be started, the entry is removed and onResult(false) is
        // called at once, so the caller always gets exactly one answer.
        runCatching { app.widgetHost.startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, code, null) }
            .onFailure { pending.remove(code); onResult(false) }
    }

    /**
     * Binds again the restored widget tiles (no id yet) whose provider is installed: [tile] alone,
     * or every such tile. Each asks for the bind permission when needed and is configured again.
     */
    fun bindRestoredWidgets(tile: AppWidgetTile? = null) {
        // Installed providers are listed once for the whole batch.
        val providers = app.widgetManager.installedProviders
        // Tiles with a negative appWidgetId have no bound id yet. A tile whose provider string
        // matches no installed provider's flattened component name is left out and keeps its
        // negative id.
        val tiles = tile?.let { listOf(it) } ?: app.store.state.value.allTiles.filterIsInstance<AppWidgetTile>()
        bindNext(tiles.filter { it.appWidgetId < 0 }.mapNotNull { t ->
            providers.firstOrNull { it.provider.flattenToString() == t.provider }?.let { t to it }
        })
    }

    /**
     * Handles only the head of the queue. The rest goes on from the done callback, so binds and
     * configure screens never overlap. An empty queue ends the chain.
     */
    private fun bindNext(queue: List<Pair<AppWidgetTile, AppWidgetProviderInfo>>) {
        val (t, info) = queue.firstOrNull() ?: return
        val id = app.widgetHost.allocateAppWidgetId()
        // On success the tile is stored with its new id. On failure the allocated id is deleted so
        // it does not linger. Either way the rest of the queue continues, so one failing tile does
        // not stop the others.
        val done = { ok: Boolean ->
            if (ok) app.store.replaceTile(t.copy(appWidgetId = id)) else app.widgetHost.deleteAppWidgetId(id)
            bindNext(queue.drop(1))
        }
        // A provider with a configure activity decides the outcome through it. A provider without
        // one counts as accepted at once.
        val bound = { if (info.configure != null) configureWidget(id, done) else done(true) }
        // True when the launcher may already bind. An exception counts as false and falls through
        // to asking the user.
        if (runCatching { app.widgetManager.bindAppWidgetIdIfAllowed(id, info.profile, info.provider, null) }.getOrDefault(false)) {
            bound()
        } else {
            // Otherwise the system bind dialog asks the user. RESULT_OK goes on to configuring,
            // and anything else abandons this tile.
            val code = nextRequest++
            pending[code] = { ok -> if (ok) bound() else done(false) }
            val ask = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
            // If the dialog cannot be started, the code is dropped and the tile abandoned, and the
            // queue moves on.
            runCatching { @Suppress("DEPRECATION") startActivityForResult(ask, code) }
                .onFailure { pending.remove(code); done(false) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Codes not in pending were not started here and go to the default handling.
        val cb = pending.remove(requestCode)
        if (cb != null) cb(resultCode == Activity.RESULT_OK)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }
}
