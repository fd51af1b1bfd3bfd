package com.syvefen.readerslauncher.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.apps.Apps

/**
 * The app drawer ([PickMode.Launch]) or the app picker ([PickMode.Single]): the installed apps by
 * label, renames applied (as [labelFor] does, on the labels already read) and hidden ones left
 * out, filtered by the search field.
 */
@Composable
fun AppsScreen(nav: Nav, app: App, mode: PickMode) {
    val ctx = LocalContext.current
    val state by app.store.state.collectAsState()
    var query by remember { mutableStateOf("") }
    var menuFor by remember { mutableStateOf<Apps.Entry?>(null) }
    BackHandler { nav.pop() }
    // Read again each time the launcher comes back (an app installed or uninstalled meanwhile).
    val resumed = resumeCount()
    val installed = remember(resumed) { app.apps.installed() }
    val rows = remember(installed, state) {
        installed.filter { it.ref !in state.hidden }
            .map { e -> state.renames[e.ref.key]?.let { e.copy(label = it) } ?: e }
            .sortedBy { it.label.lowercase() }
    }
    val q = query.trim().lowercase()
    val shown = if (q.isEmpty()) rows else rows.filter { it.label.lowercase().contains(q) }
    val work = stringResource(R.string.work_profile)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(if (mode is PickMode.Single) R.string.picker_title_single else R.string.drawer_title), { nav.pop() })
            ReaderTextField(
                query, { query = it },
                Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 10.dp),
                placeholder = stringResource(R.string.search),
            )
            Rule()
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = listBottom(24.dp))) {
                if (shown.isEmpty()) item { TextRow(stringResource(R.string.no_apps)) }
                items(shown, key = { it.ref.key }) { e ->
                    val tap = {
                        when (mode) {
                            is PickMode.Single -> mode.onPick(e.ref)
                            PickMode.Launch -> app.apps.launch(e.ref)
                        }
                    }
                    TextRow(
                        e.label,
                        Modifier.combinedClickable(
                            remember { MutableInteractionSource() }, null,
                            onLongClick = if (mode == PickMode.Launch) ({ menuFor = e }) else null,
                            onClick = tap,
                        ),
                        secondary = if (e.work) work else null,
                    )
                }
            }
        }
        menuFor?.let { e ->
            TextMenu(
                e.label,
                listOf(
                    MenuItem(stringResource(R.string.menu_add_to_home)) { addToHome(app, ctx, e.ref) },
                    MenuItem(stringResource(R.string.menu_hide)) {
                        app.store.update { it.copy(hidden = (it.hidden + e.ref).distinct()) }
                    },
                    MenuItem(stringResource(R.string.menu_app_info)) { app.apps.appInfo(e.ref) },
                    MenuItem(stringResource(R.string.menu_uninstall)) { app.apps.uninstall(e.ref) },
                ),
                onDismiss = { menuFor = null },
            )
        }
    }
}

/** The hidden apps; a tap unhides one. */
@Composable
fun HiddenScreen(nav: Nav, app: App) {
    val state by app.store.state.collectAsState()
    BackHandler { nav.pop() }
    val unhide = stringResource(R.string.menu_unhide)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.hidden_title), { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = listBottom(24.dp))) {
                if (state.hidden.isEmpty()) item { TextRow(stringResource(R.string.no_apps)) }
                items(state.hidden, key = { it.key }) { ref ->
                    TextRow(labelFor(state, app, ref), secondary = unhide) {
                        app.store.update { it.copy(hidden = it.hidden - ref) }
                    }
                }
            }
        }
    }
}

/** The apps used recently, newest first; without usage access, a row that asks for it. */
@Composable
fun RecentsScreen(nav: Nav, app: App) {
    val ctx = LocalContext.current
    val state by app.store.state.collectAsState()
    BackHandler { nav.pop() }
    // Read again on return, e.g. from the usage-access settings.
    val resumed = resumeCount()
    val access = remember(resumed) { app.apps.usageAccess() }
    val recent = remember(resumed) { if (access) app.apps.recent() else emptyList() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.recents_title), { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = listBottom(24.dp))) {
                if (!access) item {
                    TextRow(stringResource(R.string.recents_permission)) {
                        runCatching {
                            ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                } else if (recent.isEmpty()) item { TextRow(stringResource(R.string.recents_empty)) }
                items(recent, key = { it.ref.key }) { e ->
                    TextRow(labelFor(state, app, e.ref)) { app.apps.launch(e.ref) }
                }
            }
        }
    }
}

/** How many times the activity has come back (resumed again) while this screen was shown. */
@Composable
private fun resumeCount(): Int {
    var n by remember { mutableIntStateOf(-1) }
    LifecycleResumeEffect(Unit) {
        n++
        onPauseOrDispose {}
    }
    return maxOf(n, 0)
}
