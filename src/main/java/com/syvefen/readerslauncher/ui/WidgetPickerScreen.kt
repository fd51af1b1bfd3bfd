/*
 * Shows the add-widget screen: a fixed list of built-in tiles, then the installed system widget
 * providers, which a search field filters. Tapping a system provider allocates an appWidgetId and
 * tries to bind it without asking. If that is refused, it launches the system bind activity and
 * keeps the id and provider in `pending` until the result returns. A bound widget goes to the
 * launcher activity for configuration when the provider declares a configure activity. `finishAdd`
 * then sizes the widget in cells and adds it to the store. The id is deleted when binding,
 * configuration or the page-space check fails.
 */
package com.syvefen.readerslauncher.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.ClockTile
import kotlin.math.ceil
import kotlin.ranges.coerceIn

// === Widget picker ===
//
// Lists installed widget providers sorted by app. Tapping an item allocates
// an appWidgetId, requests bind, and configures via the launcher activity when the
// provider declares android:configure.
@SuppressLint("LocalContextResourceValueCall")
@Composable
fun WidgetPickerScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    // This is null when the context is not a MainActivity. In that case configuration is skipped
    // and bound widgets are added directly.
    val activity = context.findActivity() as? MainActivity

    // Intercept system back so it pops this screen instead of exiting the launcher.
    BackHandler{ nav.pop() }
    // The state object is kept so it can be passed to SearchFieldItem, while `query` reads and
    // writes through it.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // Pending state for the bind-request flow: appWidgetId allocated before launching the
    // system's bind activity; consumed once the result comes back.
    var pending by remember { mutableStateOf<Pair<Int, AppWidgetProviderInfo>?>(null) }

    // Computed once for the life of this screen, so providers installed while it is open do not
    // appear. If the application lookup throws, the package name is used as the app label.
    val rows = remember {
        val pm = context.packageManager
        app.widgetManager.installedProviders
            .map { p ->
                val label = runCatching {
                    pm.getApplicationLabel(pm.getApplicationInfo(p.provider.packageName, 0)).toString()
                }.getOrDefault(p.provider.packageName)
                ProviderRow(label, p)
            }
            .sortedWith(compareBy({ it.appLabel.lowercase() }, { it.widgetLabel.lowercase() }))
    }
    // Matching ignores case and surrounding spaces, so " Clock " searches for "clock". A blank
    // query returns every row.
    val filtered = remember(query, rows) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) rows
        else rows.filter { it.appLabel.lowercase().contains(q) || it.widgetLabel.lowercase().contains(q) }
    }

    val cell = cellHeight()

    fun finishAdd(appWidgetId: Int, info: AppWidgetProviderInfo) {
        val label = runCatching { info.loadLabel(context.packageManager) }
            .getOrDefault(context.getString(R.string.restore_place_widget))
        // minHeight is in pixels. For example, 220 px at density 2.0 is 110 dp. With a 48 dp cell
        // that gives ceil(2.29) = 3 cells, and the result is always clamped to 2..12.
        val minHeightDp = info.minHeight / context.resources.displayMetrics.density
        val cells = ceil(minHeightDp / cell.value).toInt().coerceIn(2, 12)
        // Reject adds that wouldn't fit the current page and release the allocated id.
        val used = app.store.state.value.page(app.store.currentPage.value).sumOf { tileCells(it) }
        // A pageCells of 0 or less skips the check. With 10 cells used, 3 needed and pageCells 12,
        // the add is rejected.
        if (app.pageCells > 0 && used + cells > app.pageCells) {
            app.widgetHost.deleteAppWidgetId(appWidgetId)
            Toast.makeText(context, R.string.hint_full, Toast.LENGTH_SHORT).show()
            nav.pop()
            return
        }
        // The provider is stored as a flattened component string.
        app.store.addTile(AppWidgetTile(appWidgetId = appWidgetId, label = label, cells = cells,
            provider = info.provider.flattenToString()))
        nav.pop()
    }

    fun configureOrAdd(appWidgetId: Int, info: AppWidgetProviderInfo) {
        val configure = info.configure
        if (configure == null || activity == null) {
            finishAdd(appWidgetId, info)
            return
        }
        // If configuration is cancelled, the id is deleted and the screen stays open, because only
        // finishAdd pops.
        activity.configureWidget(appWidgetId) { ok ->
            if (ok) finishAdd(appWidgetId, info)
            else app.widgetHost.deleteAppWidgetId(appWidgetId)
        }
    }

    val bindLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pair = pending ?: return@rememberLauncherForActivityResult
        // Cleared before handling so a later result cannot reuse the same id.
        pending = null
        if (result.resultCode == Activity.RESULT_OK) configureOrAdd(pair.first, pair.second)
        else app.widgetHost.deleteAppWidgetId(pair.first)
    }

    fun addAppWidget(info: AppWidgetProviderInfo) {
        // The id exists from here on, so each failure path below must delete it.
        val appWidgetId = app.widgetHost.allocateAppWidgetId()
        // Treat a throw from the bind call the same as a refusal.
        val bound = try {
            // This returns true only if the launcher already has bind permission. The options
            // bundle is null.
            app.widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.profile, info.provider, null)
        } catch (_: Throwable) {
            false
        }
        if (bound) {
            configureOrAdd(appWidgetId, info)
        } else {
            // Set before launching because the result callback reads it to find the id.
            pending = appWidgetId to info
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
            }
            // If launching the bind intent throws, the id is deleted at once and a toast is shown.
            val failed = try { bindLauncher.launch(intent); false } catch (_: Throwable) { true }
            if (failed) {
                app.widgetHost.deleteAppWidgetId(appWidgetId)
                Toast.makeText(context, R.string.widget_bind_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    val typo = LocalTypo.current
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.menu_add_widget), { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = listBottom(24.dp))) {
                // Built-in entries come before the system-provider section.
                item(content = WidgetPickerItems.builtinHeader)
                // Built-in clock widget, added without going through the widget host.
                item {
                    TextRow(stringResource(R.string.widget_clock), secondary = stringResource(R.string.widget_clock_desc)) {
                        // Built-in tiles are added with no space check and no widget id.
                        app.store.addTile(ClockTile())
                        nav.pop()
                    }
                }
                // These factories return item content, which is invoked with the current item
                // scope.
                item { WeatherRowItem(app, context, activity, nav)(this) }
                item { CalendarRowItem(nav)(this) }
                item { TasksRowItem(nav)(this) }
                item { WordRowItem(app, nav)(this) }
                // These objects are called directly in the list builder instead of inside an item
                // block.
                with(BookWidgetItem) { Content(app, nav) }
                with(NotesWidgetItem) { Content(app, nav) }
                item { MindfulRowItem(nav)(this) }
                with(RecorderWidgetItem) { Content(app, nav) }
                with(FoodWidgetItem) { Content(app, nav) }
                with(NightWidgetItem) { Content(app, nav) }
                item { AttentionRowItem(app, nav)(this) }
                with(ListenWidgetItem) { Content(app, nav) }
                item(content = WidgetPickerItems.sectionRule)
                item(content = WidgetPickerItems.systemHeader)
                item { SearchFieldItem(queryState)(this) }
                // The key combines the component with the profile hash, so the same provider in
                // two user profiles gets distinct keys.
                items(filtered.size, key = { filtered[it].info.provider.flattenToString() + filtered[it].info.profile.hashCode() }) { i ->
                    val row = filtered[i]
                    TextRow(row.widgetLabel, secondary = row.appLabel, size = typo.title) { addAppWidget(row.info) }
                }
            }
        }
    }
}

/** An app widget provider with the label of its app. */
class ProviderRow(val appLabel: String, val info: AppWidgetProviderInfo) {
    /**
     * The label is read through a deprecated field, and a null label becomes an empty string.
     */
    @Suppress("DEPRECATION")
    val widgetLabel: String get() = info.label.orEmpty()
}
