package com.syvefen.readerslauncher

import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import com.syvefen.readerslauncher.apps.Apps
import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.books.Books
import com.syvefen.readerslauncher.data.HomeStore
import com.syvefen.readerslauncher.data.Prefs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** The process-wide state of the launcher. */
class App : Application() {
    val store by lazy { HomeStore(File(filesDir, "home.json")) }
    val prefs by lazy { Prefs(this) }
    val apps by lazy { Apps(this) }
    val books by lazy { Books(this) }
    val widgetManager: AppWidgetManager by lazy { AppWidgetManager.getInstance(this) }
    val widgetHost by lazy { AppWidgetHost(this, 1) }

    /** How many grid cells the current page holds; Home works it out from its height. */
    var pageCells = 0

    /** A decoded backup waiting on the restore screen. */
    var pendingRestore: LauncherBackup.Backup? = null

    /** Bumped when the launcher itself changed a task list. */
    val tasksChanged = MutableStateFlow(0)
}
