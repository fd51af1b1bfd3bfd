/*
 * Connects LauncherBackup's backup model to this device. build snapshots settings, the home, the
 * labels of referenced apps and the account and name of chosen calendars. save writes the JSON to
 * a user-chosen document and keeps a copy in filesDir that share later offers through a
 * FileProvider. apply writes settings back by enum name and replaces the whole home after
 * LauncherBackup.prepare and calendar resolving. Calendar query failures give an empty list rather
 * than an error.
 */
package com.syvefen.readerslauncher.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.BuildConfig
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Settings
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.widgets.CalendarSource
import java.io.File
import java.time.Instant

/** Reading, writing and applying backups on this device. */
object BackupIo {
    fun build(ctx: Context, app: App): LauncherBackup.Backup {
        val s = app.prefs.settings.value
        val home = app.store.state.value
        // If calendars cannot be read, the backup still builds, just without calendar names.
        val calendars = runCatching { CalendarSource.calendars(ctx) }.getOrDefault(emptyList())
        return LauncherBackup.Backup(
            exported = Instant.now().toString(),
            launcher_version = BuildConfig.VERSION_NAME,
            settings = LauncherBackup.Settings(
                s.theme.name, s.font.name, s.textSize.name, s.align.name, s.doubleTapTheme, s.swipeDownNotifications,
                s.showStatusBar, s.haptics, s.autoRotate, s.doubleTapShortcuts, s.readerSp, s.bookSerif,
            ),
            home = home,
            apps = LauncherBackup.referencedApps(home).associate { it.packageName to app.apps.label(it) },
            calendars = home.allTiles.filterIsInstance<CalendarTile>().associate { t ->
                t.id to calendars.filter { it.id in t.calendarIds }.map { LauncherBackup.CalendarName(it.account, it.name) }
            }.filterValues { it.isNotEmpty() },
        )
    }

    /** Writes [json] to the chosen document, and a copy into the app's files for [share]. */
    fun save(ctx: Context, uri: Uri, json: String): Boolean = runCatching {
        // "wt" truncates the document, so a shorter backup leaves no old trailing bytes. The
        // document is written before the local copy, so a false result can still mean the document
        // was written.
        ctx.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(json.toByteArray()) }
        File(ctx.filesDir, LauncherBackup.FILE_NAME).writeText(json)
    }.isSuccess

    /**
     * Exceptions reach the caller; the bytes are decoded as UTF-8.
     */
    fun readText(ctx: Context, uri: Uri): String =
        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    /** Offers the last saved backup to other apps. */
    fun share(ctx: Context, title: String) {
        // Shares whatever save last wrote; the FileProvider authority is the package name plus
        // ".backup".
        val file = File(ctx.filesDir, LauncherBackup.FILE_NAME)
        val send = Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.backup", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Providers are compared as flattened component names, the same form AppWidgetTile.provider is
     * matched against.
     */
    fun missing(app: App, b: LauncherBackup.Backup): LauncherBackup.Missing =
        LauncherBackup.missing(b, app.apps.refs(), app.widgetManager.installedProviders.map { it.provider.flattenToString() }.toSet())

    /** Settings by name (a legacy file has none), then the home prepared for this device. */
    fun apply(ctx: Context, app: App, b: LauncherBackup.Backup) {
        // A version-0 backup leaves the current settings as they are; only the home is restored.
        if (b.version > 0) {
            val s = b.settings
            // Defaults fill in enum names not found and a null bookSerif.
            val d = Settings()
            app.prefs.set(
                Settings(
                    named(s.theme, d.theme), named(s.font, d.font), named(s.textSize, d.textSize), named(s.align, d.align),
                    s.doubleTapTheme, s.swipeDownNotifications, s.showStatusBar, s.haptics, s.autoRotate,
                    s.doubleTapShortcuts, s.readerSp, s.bookSerif ?: d.bookSerif,
                )
            )
        }
        // The home is prepared against the installed apps, then calendar keys are resolved.
        // store.update saves it and clamps the current page.
        val home = resolveCalendars(ctx, LauncherBackup.prepare(b, app.apps.refs()))
        app.store.update { home }
    }

    /**
     * Exact, case-sensitive match: "DARK" finds DARK, while "dark" gives [default].
     */
    private inline fun <reified E : Enum<E>> named(name: String, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default

    /** Opens the first store page of [pkg] that some app can show. */
    fun openStore(ctx: Context, pkg: String) {
        // Tries each URI in order and stops at the first that starts; if none does, nothing
        // happens.
        LauncherBackup.storeUris(pkg).firstOrNull { u ->
            runCatching {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
        }
    }

    /**
     * Binds each calendar tile's [CalendarTile.calendarKeys] to this device's calendar ids; the keys
     * are cleared once some calendar matched, else kept for a later try.
     */
    fun resolveCalendars(ctx: Context, home: HomeState): HomeState {
        // Lazy, so the calendar provider is queried only when some tile has keys to resolve.
        val available by lazy {
            runCatching { CalendarSource.calendars(ctx) }.getOrDefault(emptyList()).map { Triple(it.id, it.account, it.name) }
        }
        fun fix(ts: List<Tile>) = ts.map { t ->
            if (t !is CalendarTile || t.calendarKeys.isEmpty()) return@map t
            val ids = LauncherBackup.matchCalendars(t.calendarKeys, available)
            // No match keeps the tile unchanged for a later try. A match replaces the ids rather
            // than adding to them, and clears the keys.
            if (ids.isEmpty()) t else t.copy(calendarIds = ids, calendarKeys = emptyList())
        }
        // Only tiles on every page change; grid, hidden and renames are kept as they are.
        return home.copy(tiles = fix(home.tiles), morePages = home.morePages.map { it.copy(tiles = fix(it.tiles)) })
    }
}
