/*
 * Shows a confirmation step for the backup waiting in app.pendingRestore, listing the apps and
 * widgets it refers to that this device lacks, each row opening a store page for that package. The
 * missing lists are computed once per backup, then rendered as lazy rows under a summary line.
 * Confirming runs BackupIo.apply on the IO dispatcher, then clears the pending backup, returns
 * home, shows a toast and asks the activity to bind restored widgets, in that order. Every exit
 * path (back key, title back, Cancel) goes through goBack, which discards the pending backup.
 */
package com.syvefen.readerslauncher.backup

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.Page
import com.syvefen.readerslauncher.ui.Rule
import com.syvefen.readerslauncher.ui.ScreenTitle
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.TextRow
import com.syvefen.readerslauncher.ui.findActivity
import com.syvefen.readerslauncher.ui.rowPadH
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirmation screen shown before the backup held in [App.pendingRestore] is applied.
 * Lists the apps and widgets the backup refers to that are missing on this device; each
 * entry opens its store page so the user can install it.
 */
@Composable
fun RestoreScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val backup = app.pendingRestore
    // Clears pendingRestore before popping, so leaving by any route drops the backup rather than
    // leaving it pending for a later visit; remembered per nav and app so the same lambda is
    // reused across recompositions.
    val goBack = remember(nav, app) {
        {
            app.pendingRestore = null
            nav.pop()
        }
    }
    BackHandler { goBack() }
    // Nothing to restore: leave the screen instead of showing an empty confirmation.
    if (backup == null) {
        nav.pop()
        return
    }
    // Keyed on backup, so the missing lookup runs once per backup instead of on every
    // recomposition.
    val missing = remember(backup) { BackupIo.missing(app, backup) }
    // Guards the confirm action against repeated taps; the shown code sets it to true once and
    // never resets it.
    var busy by remember { mutableStateOf(false) }
    val activity = context.findActivity() as? MainActivity
    val ph = stringResource(R.string.restore_place_home)
    val pg = stringResource(R.string.restore_place_grid)
    val pw = stringResource(R.string.restore_place_widget)
    // Passing "%s" as the format argument leaves a literal %s in the resolved text, which places()
    // later swaps for the category name.
    val pc = stringResource(R.string.restore_place_category, "%s")
    val done = stringResource(R.string.restore_done)

    Page {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenTitle(stringResource(R.string.restore_backup), goBack)
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
            ) {
                item {
                    // Keeps the first ten characters of the exported value; a blank value shows a
                    // dash instead.
                    val date = backup.exported.take(10).ifBlank { "—" }
                    Small(
                        text = stringResource(
                            R.string.restore_summary, date,
                            backup.home.pageCount, backup.home.allTiles.size,
                        ) + "\n" + stringResource(R.string.restore_replaces),
                        modifier = Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
                        maxLines = 4,
                    )
                }
                if (missing.apps.isNotEmpty()) {
                    item(content = RestoreScreenRows.missingAppsHeading)
                    // The "app-" and "w-" prefixes keep app keys and widget keys from colliding
                    // within the same LazyColumn.
                    items(missing.apps, key = { "app-" + it.packageName }) { a ->
                        TextRow(
                            text = a.label,
                            secondary = a.packageName + if (a.places.isNotEmpty()) " · " + a.places.places(ph, pg, pw, pc) else "",
                            size = typo.title,
                            onClick = remember(context, a) { { BackupIo.openStore(context, a.packageName) } },
                        )
                    }
                }
                // Only widgets whose package is installed are listed here.
                val missingWidgets = missing.widgets.filter { it.packageInstalled }
                if (missingWidgets.isNotEmpty()) {
                    item(content = RestoreScreenRows.missingWidgetsHeading)
                    items(missingWidgets, key = { "w-" + it.provider }) { w ->
                        TextRow(
                            text = w.label.ifBlank { w.provider.substringAfterLast('.') },
                            secondary = w.provider.substringBefore('/'),
                            size = typo.title,
                            onClick = remember(context, w) { { BackupIo.openStore(context, w.provider.substringBefore('/')) } },
                        )
                    }
                }
                if (missing.isEmpty) {
                    item(content = RestoreScreenRows.allInstalledNote)
                }
                item(content = RestoreScreenRows.restoreExplanation)
            }

            Rule()
            TextRow(
                text = stringResource(if (missing.isEmpty) R.string.restore_do else R.string.restore_anyway),
                size = typo.title,
                onClick = remember(activity, context, app, backup, nav, done) {
                    {
                        if (!busy) {
                            busy = true
                            activity?.lifecycleScope?.launch {
                                // The restore work runs off the main thread; the steps after it
                                // resume on the lifecycle scope, so they run only once apply has
                                // finished.
                                withContext(Dispatchers.IO) { BackupIo.apply(context, app, backup) }
                                app.pendingRestore = null
                                nav.home()
                                Toast.makeText(context, done, Toast.LENGTH_SHORT).show()
                                // Called last, after the backup data is written and navigation has
                                // moved home.
                                activity.bindRestoredWidgets()
                            }
                        }
                    }
                },
            )
            // Cancel shares goBack, so it also discards the pending backup.
            TextRow(text = stringResource(R.string.restore_cancel), size = typo.title, onClick = goBack)
            // Keep the last rows clear of the navigation bar.
            Spacer(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = 8.dp)
            )
        }
    }
}

/**
 * Turns stored place tags into display labels joined by " · ": "home", "grid" and "widget" map to
 * their strings, "category:X" fills X into the category template, and any other tag is shown
 * unchanged. For example, ["home", "category:Books"] becomes the home label, then " · ", then the
 * category text with "Books" in place of %s.
 */
private fun List<String>.places(home: String, grid: String, widget: String, category: String): String =
    joinToString(" · ") {
        when {
            it == "home" -> home
            it == "grid" -> grid
            it == "widget" -> widget
            it.startsWith("category:") -> category.replace("%s", it.removePrefix("category:"))
            else -> it
        }
    }
