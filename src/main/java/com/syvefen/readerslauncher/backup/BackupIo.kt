package com.syvefen.readerslauncher.backup

import android.content.Context
import android.net.Uri
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.widgets.CalendarSource

/** Reading, writing and applying backups on this device. */
object BackupIo {
    fun build(ctx: Context, app: App): LauncherBackup.Backup = LauncherBackup.Backup(home = app.store.state.value)

    fun save(ctx: Context, uri: Uri, json: String): Boolean = false

    fun readText(ctx: Context, uri: Uri): String = ""

    fun share(ctx: Context, title: String) {}

    fun missing(app: App, b: LauncherBackup.Backup): LauncherBackup.Missing = LauncherBackup.Missing(emptyList(), emptyList())

    fun apply(ctx: Context, app: App, b: LauncherBackup.Backup) {}

    fun openStore(ctx: Context, pkg: String) {}

    /**
     * Binds each calendar tile's restored keys to this device's calendars by name; a tile whose
     * keys match none keeps them (and its ids) for a later try.
     */
    fun resolveCalendars(ctx: Context, home: HomeState): HomeState {
        val available = CalendarSource.calendars(ctx).map { Triple(it.id, it.account, it.name) }
        fun fix(tiles: List<Tile>): List<Tile> = tiles.map { t ->
            if (t !is CalendarTile || t.calendarKeys.isEmpty()) return@map t
            val ids = LauncherBackup.matchCalendars(t.calendarKeys, available)
            if (ids.isEmpty()) t else t.copy(calendarIds = ids, calendarKeys = emptyList())
        }
        return home.copy(tiles = fix(home.tiles), morePages = home.morePages.map { it.copy(tiles = fix(it.tiles)) })
    }
}
