/*
 * Bundles everything one addAppWidget call needs into a no-argument function object, so a provider
 * row's click handler can be passed around as a plain callback and run later.
 */
package com.syvefen.readerslauncher.ui

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import kotlin.Pair

private class AddAppWidgetAction(
    private val row: ProviderRow,
    private val app: App,
    private val activity: MainActivity,
    private val context: Context,
    private val cellDp: Float,
    private val nav: Nav,
    private val pendingBind: MutableState<Pair<Int, AppWidgetProviderInfo>?>,
    private val bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : Function0<Unit> {
    override fun invoke() {
        // All captured values go through unchanged; the provider to add is read from row.info only
        // when invoke runs.
        addAppWidget(
            app, activity, context, cellDp, nav, pendingBind, bindLauncher, row.info,
        )
    }
}
