/*
 * Builds the launcher's settings page as a scrolling list of tappable rows, with a few overlays
 * drawn after the list. Each row reads the `settings` state collected from `app.prefs` and writes
 * a new value back through `app.prefs`; the next emission recomposes the row with its new label.
 * Side-button slots are edited in two steps. `sideMenu` opens a choice menu for a slot, and the
 * Kindle option then sets `asinFor` to open a text prompt. Export goes through a create-document
 * picker and then `exported`, the saved file's name, which shows a share menu. Restore goes
 * through an open-document picker, `LauncherBackup.decode` and `app.pendingRestore` before the
 * restore screen is pushed.
 */
package com.syvefen.readerslauncher.ui

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.backup.BackupIo
import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.books.SlotApp
import com.syvefen.readerslauncher.data.Align
import com.syvefen.readerslauncher.data.FontChoice
import com.syvefen.readerslauncher.data.TextSize

/**
 * Spacing in dp used for the top padding of the list and the vertical padding around each divider
 * rule.
 */
private const val gap = 8f
private fun onOff(on: String, off: String, v: Boolean) = if (v) on else off
/**
 * Cycles to the next constant in declaration order and wraps at the end. For a three-constant
 * enum, ordinal 2 gives (2 + 1) % 3 = 0, the first constant.
 */
private inline fun <reified E : Enum<E>> E.next(): E = enumValues<E>()[(ordinal + 1) % enumValues<E>().size]

@Composable
fun SettingsScreen(nav: Nav, app: App) {
    // Tap handlers compute their new value from this collected state, so each tap flips or
    // advances whatever value was last emitted.
    val settings by app.prefs.settings.collectAsState()
    val t = LocalTypo.current
    // System back leaves the screen the same way as the title's back action.
    BackHandler { nav.pop() }
    var about by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Home backup/restore as a JSON document picked by the user.
    val restorePick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failed read becomes an empty string instead of an exception, so every outcome,
        // failures included, is reported through the `when` below.
        val text = runCatching { BackupIo.readText(ctx, uri) }.getOrDefault("")
        // `pendingRestore` is assigned before `Restore` is pushed, so the backup is already in
        // place when that screen is reached.
        when (val r = LauncherBackup.decode(text)) {
            is LauncherBackup.Read.Ok -> { app.pendingRestore = r.backup; nav.push(Screen.Restore) }
            is LauncherBackup.Read.TooNew ->
                Toast.makeText(
                    ctx, ctx.getString(R.string.restore_too_new, r.version),
                    Toast.LENGTH_LONG
                ).show()
            // `Foreign` is matched by equality without `is`, so it is a single object rather than
            // a class with data.
            LauncherBackup.Read.Foreign ->
                Toast.makeText(
                    ctx, R.string.restore_foreign, Toast.LENGTH_LONG
                ).show()
        }
    }
    val backupTitle = stringResource(R.string.backup_home)
    // The saved file's name, set only after a successful save; it shows the share menu drawn
    // after the list.
    var exported by remember { mutableStateOf<String?>(null) }
    val exportFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The backup is built after the user has picked a location, so it captures the app's state
        // at save time.
        val json = LauncherBackup.encode(BackupIo.build(ctx, app))
        // `save` reports success as a Boolean: true opens the share menu with the name the picker
        // gave the file, false leaves it closed and shows the failure toast.
        exported = if (!BackupIo.save(ctx, uri, json)) null else runCatching {
            ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        if (exported == null) {
            Toast.makeText(
                ctx, R.string.backup_failed, Toast.LENGTH_LONG
            ).show()
        }
    }
    // Resolved once here because `onOff` is a plain function and cannot call the composable
    // `stringResource` itself.
    val onL = stringResource(R.string.on)
    val offL = stringResource(R.string.off)
    // Index of the side slot whose menu is open (0 left, 1 right); null means no menu.
    var sideMenu by remember { mutableStateOf<Int?>(null) }
    // Index of the slot whose Kindle ASIN prompt is open; null means no prompt.
    var asinFor by remember { mutableStateOf<Int?>(null) }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.settings_title), { nav.pop() })
            // `weight(1f)` gives the list all the height left below the title, and only this part
            // scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(top = gap.dp, bottom = listBottom(32.dp))) {
                TextRow(
                    stringResource(
                        R.string.settings_theme,
                        themeName(settings.theme)
                    ),
                    size = t.title,
                ) { app.prefs.nextTheme() }

                // A `when` used as a value must cover every `FontChoice`, so adding a constant
                // fails to compile until it gets a label here.
                val fontName = when (settings.font) {
                    FontChoice.SERIF -> stringResource(R.string.font_serif)
                    FontChoice.SANS -> stringResource(R.string.font_sans)
                    FontChoice.MONO -> stringResource(R.string.font_mono)
                }
                // Tapping steps through the fonts in enum order and wraps from the last back to
                // the first.
                TextRow(
                    stringResource(R.string.settings_font, fontName),
                    size = t.title,
                ) { app.prefs.font = settings.font.next() }

                // Book text font: serif or sans.
                TextRow(
                    stringResource(
                        R.string.settings_book_text,
                        stringResource(
                            if (settings.bookSerif) R.string.font_serif else R.string.font_sans
                        )
                    ),
                    size = t.title,
                ) { app.prefs.bookSerif = !settings.bookSerif }

                val textSize = when (settings.textSize) {
                    TextSize.SMALL -> stringResource(R.string.size_small)
                    TextSize.MEDIUM -> stringResource(R.string.size_medium)
                    TextSize.LARGE -> stringResource(R.string.size_large)
                }
                TextRow(
                    stringResource(R.string.settings_text_size, textSize),
                    size = t.title,
                ) { app.prefs.textSize = settings.textSize.next() }

                // Only `LEFT` gets the left label; any other value, including a constant added
                // later, is labelled centre.
                val alignLabel =
                    if (settings.align == Align.LEFT) R.string.align_left else R.string.align_center
                TextRow(
                    stringResource(
                        R.string.settings_align,
                        stringResource(alignLabel)
                    ),
                    size = t.title,
                ) { app.prefs.align = settings.align.next() }

                TextRow(
                    stringResource(
                        R.string.settings_double_tap,
                        onOff(onL, offL, settings.doubleTapTheme)
                    ),
                    size = t.title,
                ) { app.prefs.doubleTapTheme = !settings.doubleTapTheme }

                // Like the double-tap row: each on/off row shows its flag through `onOff` and
                // stores the negated flag on tap.
                TextRow(stringResource(R.string.settings_swipe_down, onOff(onL, offL, settings.swipeDownNotifications)), size = t.title) { app.prefs.swipeDownNotifications = !settings.swipeDownNotifications }

                TextRow(stringResource(R.string.settings_status_bar, onOff(onL, offL, settings.showStatusBar)), size = t.title) { app.prefs.showStatusBar = !settings.showStatusBar }

                TextRow(stringResource(R.string.settings_haptics, onOff(onL, offL, settings.haptics)), size = t.title) { app.prefs.haptics = !settings.haptics }
                TextRow(stringResource(R.string.settings_rotation, onOff(onL, offL, settings.autoRotate)), size = t.title) { app.prefs.autoRotate = !settings.autoRotate }
                TextRow(stringResource(R.string.settings_double_tap_app, onOff(onL, offL, settings.doubleTapShortcuts)), size = t.title) { app.prefs.doubleTapShortcuts = !settings.doubleTapShortcuts }

                Rule(Modifier.padding(vertical = gap.dp))

                TextRow(stringResource(R.string.settings_arrange), size = t.title) { nav.push(Screen.Arrange) }

                TextRow(stringResource(R.string.settings_hidden), size = t.title) { nav.push(Screen.Hidden) }

                // Opens task setup with a null argument.
                TextRow(stringResource(R.string.settings_tasks), size = t.title) { nav.push(Screen.TasksSetup(null)) }

                // Side buttons (slots 0/1 = left/right): book page, an app, or a Kindle book.
                val books by app.books.state.collectAsState()
                // Pairs each slot index with the resource for its row title.
                listOf(0 to R.string.side_left, 1 to R.string.side_right).forEach { (i, sRes) ->
                    val slotApp = books.apps.getOrNull(i)
                    // An app assigned to a slot takes precedence over its book. With an ASIN the
                    // label reads "name · ASIN", otherwise just the app name.
                    val label = if (slotApp != null) {
                        val name = labelFor(app.store.state.value, app, slotApp.app)
                        if (slotApp.asin.isNotBlank()) "$name · ${slotApp.asin}" else name
                    } else {
                        // With no app assigned, the row shows the slot's book title, or the
                        // generic book label when the slot has no entry.
                        books.slots.getOrNull(i)?.title
                            ?: stringResource(R.string.side_book)
                    }
                    TextRow(
                        stringResource(sRes),
                        secondary = label, size = t.title,
                    ) { sideMenu = i }
                }

                Rule(Modifier.padding(vertical = gap.dp))

                TextRow(stringResource(R.string.settings_default_launcher), size = t.title) { openHomeSettings(ctx) }

                TextRow(stringResource(R.string.settings_usage_access), size = t.title) {
                    // `runCatching` makes the tap do nothing, instead of crashing, if no activity
                    // handles usage-access settings.
                    runCatching {
                        ctx.startActivity(
                            Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }

                Rule(Modifier.padding(vertical = gap.dp))

                // Home backup and restore.
                TextRow(backupTitle,
                    secondary = stringResource(R.string.backup_home_desc),
                    size = t.title,
                ) { runCatching { exportFile.launch(LauncherBackup.FILE_NAME) } }
                TextRow(stringResource(R.string.restore_backup), size = t.title) {
                    restorePick.launch(arrayOf(
                        "application/json", "text/plain",
                        "application/octet-stream", "*/*"
                    ))
                }

                Rule(Modifier.padding(vertical = gap.dp))

                // Tapping shows or hides the extra about line in the subtitle.
                TextRow(
                    stringResource(
                        R.string.settings_about,
                        "1.28.0"
                    ),
                    secondary = if (about) stringResource(R.string.settings_about_line) else null,
                    size = t.title,
                ) { about = !about }

                // Credits and font licences.
                TextRow(stringResource(R.string.credits), size = t.title) {}
                // The credit rows have empty tap handlers and only display text.
                TextRow("Literata",
                    secondary = "The Literata Project Authors · SIL Open Font License 1.1",
                    size = t.title,
                ) {}
                TextRow("Roboto, Roboto Mono",
                    secondary = "Christian Robertson, Google · Apache License 2.0",
                    size = t.title,
                ) {}
            }
        }

        // Copied to a local `val` so the delegated `var` smart-casts to non-null `Int` inside the
        // lambdas below.
        val editingSlot = sideMenu
        if (editingSlot != null) {
            // Read at composition; the Kindle entries below depend on the app currently in this
            // slot.
            val slotApp = app.books.slotApp(editingSlot)
            TextMenu(
                stringResource(
                    if (editingSlot == 0) R.string.side_left else R.string.side_right
                ),
                buildList {
                    // Choosing the book clears any app from the slot before opening that slot's
                    // book screen.
                    add(MenuItem(stringResource(R.string.side_book)) {
                        app.books.setSlotApp(editingSlot, null)
                        nav.push(Screen.Book(editingSlot))
                    })
                    add(MenuItem(stringResource(R.string.side_app)) {
                        // The picker callback pops the picker screen first, then stores the chosen
                        // app for the slot.
                        nav.push(Screen.Apps(PickMode.Single { ref ->
                            nav.pop()
                            app.books.setSlotApp(editingSlot, SlotApp(ref))
                        }))
                    })
                    // Kindle options appear only when the slot holds the Kindle package; with no
                    // app, the safe calls yield null and the check fails.
                    if (slotApp?.app?.packageName == "com.amazon.kindle") {
                        add(MenuItem(
                            stringResource(R.string.side_kindle_book),
                            secondary = slotApp.asin.takeIf { it.isNotBlank() }
                        ) { asinFor = editingSlot })
                        // Offered only when an ASIN is set; `copy` blanks the ASIN and keeps the
                        // same app.
                        if (slotApp.asin.isNotBlank()) {
                            add(MenuItem(
                                stringResource(R.string.side_kindle_app_only)
                            ) { app.books.setSlotApp(editingSlot, slotApp.copy(asin = "")) })
                        }
                    }
                },
                onDismiss = { sideMenu = null }
            )
        }

        // Shows the saved file's name with a share action; dismissing clears `exported`, which
        // hides the menu.
        exported?.let { name ->
            val shareTitle = stringResource(R.string.share_export)
            TextMenu(
                stringResource(
                    R.string.export_saved, name
                ),
                listOf(MenuItem(shareTitle,
                    action = { BackupIo.share(ctx, shareTitle) })),
                onDismiss = { exported = null }
            )
        }

        // Local copy so the nullable state smart-casts for the prompt below.
        val editingAsin = asinFor
        if (editingAsin != null) {
            val slotApp = app.books.slotApp(editingAsin)
            // The prompt starts with the slot's current ASIN, or empty when the slot has no app.
            TextPrompt(
                stringResource(R.string.side_kindle_prompt),
                initial = slotApp?.asin.orEmpty(),
                onDone = { raw ->
                    val clean = asinIn(raw)
                    if (clean != null && slotApp != null) {
                        // Stored only when `asinIn` accepts the input and the slot still has an
                        // app; otherwise a toast appears. The prompt closes in both cases.
                        app.books.setSlotApp(editingAsin, slotApp.copy(asin = clean))
                    } else {
                        Toast.makeText(
                            ctx, R.string.side_kindle_not_found,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    asinFor = null
                },
                onCancel = { asinFor = null }
            )
        }
    }
}
