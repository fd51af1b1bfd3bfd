package com.syvefen.readerslauncher.widgets

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.ui.LocalColors
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.Page
import com.syvefen.readerslauncher.ui.ScreenTitle
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.noRippleClickable
import com.syvefen.readerslauncher.ui.rememberTick
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A home tile showing the tasks of [TasksTile.listId] one at a time: a horizontal swipe pages
 * through them, the box completes the shown task and the + adds one. A tap opens the source's
 * app, or the setup page while the source isn't ready; a long press calls [onLongPress].
 */
@Composable
fun TasksTileView(
    tile: TasksTile, app: App,
    onLongPress: () -> Unit, onSetup: () -> Unit, onAdd: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val colors = LocalColors.current
    val typo = LocalTypo.current
    val tick = rememberTick()
    val scope = rememberCoroutineScope()
    // Re-resolve when the tile's source changes so `ready` never goes stale.
    val src = remember(tile.source) { TaskSource.of(ctx, tile.source) }
    val listId = tile.listId

    val now = rememberNow()

    // `null` until the first fetch lands.
    val tasks = remember(tile.id) { mutableStateOf<List<TaskSource.Task>?>(null) }
    val index = remember(tile.id) { mutableIntStateOf(0) }
    val failed = remember { mutableStateOf(false) }
    // App-wide signal that tasks changed.
    val tasksChanged = app.tasksChanged.collectAsState()
    // Bumped by the content observer below.
    val bump = remember { mutableIntStateOf(0) }

    // Refetch when the list, the 10-minute slot, an observer bump, readiness or the app-wide
    // change signal moves. The fetch runs in the effect's scope, so a move cancels the one before.
    LaunchedEffect(listId, now / 600_000, bump.intValue, src.ready, tasksChanged.value) {
        reload(src, this, listId, tasks, failed)
    }
    // Watch the source's content URIs and bump on every change.
    DisposableEffect(listId) {
        // The main-looper handler delivers onChange on the main thread, where the state counter is
        // bumped.
        val obs = TasksTileObserver(bump, Handler(Looper.getMainLooper()))
        // URIs that fail to register are skipped.
        val cr = ctx.contentResolver
        // The `true` flag also reports changes to URIs below each observed one.
        src.observedUris.forEach { uri -> runCatching { cr.registerContentObserver(uri, true, obs) } }
        // One unregister call removes `obs` from every URI it was registered on.
        onDispose { cr.unregisterContentObserver(obs) }
    }

    val all = tasks.value.orEmpty()
    // Keep the index inside the list when it shrinks.
    if (index.intValue >= all.size) index.intValue = maxOf(0, all.size - 1)
    val shown = all.getOrNull(index.intValue)
    val ready = src.ready

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(widgetTwoLineHeight())
            // Horizontal swipe pages through the list, one task per page; past 60 dp only,
            // and nothing happens at either end.
            .pointerInput(all.size) {
                var dx = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dx = 0f },
                    onDragEnd = {
                        if (abs(dx) > 60.dp.toPx()) {
                            // Dragging left (negative dx) goes to the next task, dragging right to
                            // the previous one. For example, a drag of -80 dp on task 2 of 5 shows
                            // task 3.
                            val step = if (dx < 0f) index.intValue + 1 else index.intValue - 1
                            if (step in all.indices) {
                                index.intValue = step
                                tick()
                            }
                        }
                    },
                    onHorizontalDrag = { change, delta ->
                        dx += delta
                        change.consume()
                    },
                )
            }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongPress,
                onClick = {
                    if (!ready) onSetup() else src.openApp()
                },
            )
            .padding(horizontal = rowPadH, vertical = rowPadV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            !ready -> T(
                stringResource(R.string.tasks_setup_needed), Modifier.weight(1f),
                typo.title, colors.dim,
            )
            // Nothing ever loaded and the last fetch failed.
            failed.value && tasks.value == null -> T(
                stringResource(R.string.tasks_offline), Modifier.weight(1f),
                typo.title, colors.dim,
            )
            tasks.value == null -> T(
                stringResource(R.string.tasks_loading), Modifier.weight(1f), color = colors.dim,
            )
            shown == null -> T(
                stringResource(R.string.tasks_none), Modifier.weight(1f),
                typo.title, colors.dim,
            )
            else -> {
                // The box completes the shown task.
                T(
                    "☐", Modifier.noRippleClickable {
                        tick()
                        // A task the source doesn't complete is opened in its app.
                        scope.launch { completeTask(src, listId, shown, tasks, scope, failed) }
                    }, align = TextAlign.Start,
                )
                Box(Modifier.width(16.dp))
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    T(shown.title.ifBlank { "…" }, maxLines = 1)
                    Small(
                        tile.listTitle.lowercase(Locale.ROOT)
                            + if (all.size > 1) "   ${index.intValue + 1}/${all.size}" else "",
                        maxLines = 1,
                    )
                }
            }
        }
        if (ready) {
            Box(Modifier.width(16.dp))
            T(
                "+", Modifier.noRippleClickable { onAdd() }, align = TextAlign.End,
            )
        }
    }
}

/** Fetch the tasks of [listId] off the main thread; a failure keeps the last result and sets [failed]. */
internal fun reload(
    src: TaskSource, scope: CoroutineScope, listId: String,
    tasks: MutableState<List<TaskSource.Task>?>, failed: MutableState<Boolean>,
) {
    // While the source isn't ready nothing is fetched and `tasks` keeps its value. The tile shows
    // the setup text in that case anyway.
    if (!src.ready) return
    scope.launch {
        // Only the IO call runs on the IO dispatcher. The result is applied back on the scope's
        // dispatcher, so the state writes happen off the IO thread.
        withContext(Dispatchers.IO) { openTasksResult(src, listId) }
            .onSuccess { tasks.value = it; failed.value = false }
            .onFailure { failed.value = true }
    }
}

/**
 * Setup page for a tasks tile: choose the task source, grant its permissions and pick a list.
 */
@Composable
fun TasksSetupScreen(nav: Nav, app: App, tileId: String?) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val colors = LocalColors.current
    val sources = remember { TaskSource.all(ctx) }
    // The tile is looked up once per composition from the store's current value. It is null when
    // the id is unknown or the tile is not a tasks tile.
    val tile = tileId?.let { id -> app.store.state.value.allTiles.find { it.id == id } as? TasksTile }
    BackHandler { nav.pop() }
    // The tile's source if it is known, else the only installed source, else none.
    val chosenState = remember {
        mutableStateOf(
            tile?.let { t -> sources.find { it.id == t.source } }
                ?: sources.singleOrNull { it.isInstalled },
        )
    }
    var chosen by chosenState
    val installed = remember { mutableStateOf(sources.map { it.id to it.isInstalled }) }
    // This copy of `chosen.ready` is kept as state so that a change can re-key the list-loading
    // effect.
    val grantedState = remember { mutableStateOf(chosen?.ready ?: false) }
    var granted by grantedState
    // null = nothing fetched yet.
    val lists = remember { mutableStateOf<List<TaskSource.TaskList>?>(null) }
    val failed = remember { mutableStateOf(false) }

    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted = chosen?.ready ?: false }
    // Re-read installs and grants on every resume.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                installed.value = sources.map { it.id to it.isInstalled }
                granted = chosen?.ready ?: false
            }
        }
        owner.lifecycle.addObserver(obs)
        TasksSetupObserverDisposable(owner, obs)
    }

    // (Re)load the list names whenever the source or the grant changes.
    LaunchedEffect(chosen, granted) {
        val src = chosen ?: return@LaunchedEffect
        // Clearing the lists shows the loading text while the new fetch runs.
        lists.value = null
        // Installed but not granted: ask for the permissions.
        if (src.isInstalled && !src.ready && src.permissions.isNotEmpty()) {
            askPermission.launch(src.permissions)
        }
        // Right after asking, the source is still not ready. The permission callback updates
        // `granted`, which runs this effect again.
        if (!src.ready) return@LaunchedEffect
        withContext(Dispatchers.IO) { TaskListsLoader(src)(this) }
            .onSuccess { lists.value = it; failed.value = false }
            .onFailure { failed.value = true }
    }

    Page {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            ScreenTitle(stringResource(R.string.tasks_setup_title), { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                item(content = TasksSetupHelpItem)
                items(sources.size, key = { sources[it].id }) { i ->
                    with(TaskSourceItemContent(sources, typo, ctx, installed, chosenState, grantedState)) { Content(i) }
                }
                item(content = TasksDividerItem)

                val src = chosen
                if (src != null) {
                    if (!granted) {
                        item { with(PermissionButtonItem(typo, src, askPermission)) { Content() } }
                    } else {
                        item { with(TaskStatusItem(src, colors, failed, lists)) { Content() } }
                        // The status above reports a failure; the loading text shows only while
                        // nothing has been fetched.
                        if (!failed.value && lists.value == null) {
                            item { T(stringResource(R.string.tasks_loading), Modifier.padding(horizontal = rowPadH), color = colors.dim) }
                        }
                        val resolved = lists.value.orEmpty()
                        // A tap on a list changes the tile being edited, or adds a new tile.
                        items(resolved.size, key = { resolved[it].id }) { i ->
                            with(TasksSetupTileItem(resolved, tileId, app, src, nav)) { invoke(i) }
                        }
                    }
                }
            }
        }
    }
}
