package com.syvefen.readerslauncher.backup

import android.content.Context
import android.net.Uri
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.HomeState

/** Reading, writing and applying backups on this device. */
object BackupIo {
    fun build(ctx: Context, app: App): LauncherBackup.Backup = LauncherBackup.Backup(home = app.store.state.value)

    fun save(ctx: Context, uri: Uri, json: String): Boolean = false

    fun readText(ctx: Context, uri: Uri): String = ""

    fun share(ctx: Context, title: String) {}

    fun missing(app: App, b: LauncherBackup.Backup): LauncherBackup.Missing = LauncherBackup.Missing(emptyList(), emptyList())

    fun apply(ctx: Context, app: App, b: LauncherBackup.Backup) {}

    fun openStore(ctx: Context, pkg: String) {}

    fun resolveCalendars(ctx: Context, home: HomeState): HomeState = home
}
