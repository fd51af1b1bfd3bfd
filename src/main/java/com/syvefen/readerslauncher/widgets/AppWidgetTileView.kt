/*
 * Shows an app widget inside a launcher tile, sized to the tile's cell count, and builds that
 * tile's long-press menu entries. AppWidgetTileView looks up the provider info for the tile's
 * widget id. Without it, the tile is drawn as a text tile, which can start binding a restored
 * widget. With it, a LongPressHost wraps the host view and the widget is told its size in dp.
 * appWidgetMenuItems cycles the height through the store and offers reconfiguration through
 * MainActivity.
 */
package com.syvefen.readerslauncher.widgets

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.ui.TextTile
import com.syvefen.readerslauncher.ui.cellHeight
import com.syvefen.readerslauncher.ui.findActivity
import com.syvefen.readerslauncher.ui.MenuItem
import com.syvefen.readerslauncher.ui.rowPadH

@Composable
fun AppWidgetTileView(tile: AppWidgetTile, app: App, onLongPress: () -> Unit) {
    val context = LocalContext.current
    // The lookup is cached per appWidgetId, so recompositions with the same id reuse the earlier
    // result, null included.
    val info = remember(tile.appWidgetId) { app.widgetManager.getAppWidgetInfo(tile.appWidgetId) }
    if (info == null) {
        // A restored tile (no bound id yet) whose provider is installed can be bound on tap;
        // otherwise the widget is missing and the tile only shows its label.
        if (tile.appWidgetId < 0 && tile.provider.isNotBlank() &&
            app.widgetManager.installedProviders.any { it.provider.flattenToString() == tile.provider }
        ) {
            // The cast yields null outside MainActivity, and the tap then does nothing.
            TextTile(
                text = stringResource(R.string.widget_not_placed) + " · " + tile.label,
                onClick = {
                    (context.findActivity() as? MainActivity)?.bindRestoredWidgets(tile)
                },
                onLongPress = onLongPress
            )
        } else {
            // The click handler is empty, so only the long-press menu does anything here.
            TextTile(
                text = stringResource(R.string.widget_not_installed) + " · " + tile.label,
                onClick = {},
                onLongPress = onLongPress
            )
        }
        // Returning here keeps the widget host from ever receiving a null info.
        return
    }
    // With a cell height of 48 dp and a cellCount() of 3, h is 144 dp. The box and the widget view
    // both use this height.
    val h = cellHeight() * tile.cellCount()
    val density = LocalDensity.current
    // The host is made once; its long press reaches the callback of the tile as it is now.
    val longPress by rememberUpdatedState(onLongPress)
    // Half of rowPadH on each side adds up to the full rowPadH that is subtracted from the width
    // reported to the widget.
    Box(Modifier.fillMaxWidth().height(h).padding(horizontal = rowPadH / 2)) {
        // factory builds the host once. update runs after it and again on later recompositions, so
        // the size report is sent again each time.
        AndroidView(
        factory = { ctx ->
            // The host wraps the widget view so a long press reaches onLongPress.
            val host = LongPressHost(ctx) { longPress() }
            host.addView(
                app.widgetHost.createView(ctx.applicationContext, tile.appWidgetId, info).apply {
                    // Removes any padding on the created view so the widget fills the whole tile.
                    setPadding(0, 0, 0, 0)
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            host
        },
        modifier = Modifier.fillMaxWidth().height(h),
        update = { host ->
            val widget = host.getChildAt(0) as? AppWidgetHostView ?: return@AndroidView
            // Available width in dp: screen width minus the row padding.
            val w = context.resources.displayMetrics.widthPixels / density.density - rowPadH.value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For example, 1080 px at density 2.75 is about 392.7 dp, minus a 16 dp rowPadH
                // gives 376.7 dp by 144 dp. The widget receives one exact size, with no range.
                widget.updateAppWidgetSize(Bundle.EMPTY, listOf(SizeF(w, h.value)))
            } else {
                // Pre-31 call.
                @Suppress("DEPRECATION")
                widget.updateAppWidgetSize(Bundle.EMPTY, w.toInt(), h.value.toInt(), w.toInt(), h.value.toInt())
            }
        }
        )
    }
}

/**
 * Composable only because the labels come from stringResource.
 */
@Composable
fun appWidgetMenuItems(tile: AppWidgetTile, app: App, activity: Activity?): List<MenuItem> {
    val items = mutableListOf<MenuItem>()
    // Looked up fresh on each call and not remembered; a null result hides the configure entry.
    val info = app.widgetManager.getAppWidgetInfo(tile.appWidgetId)
    val h = tile.cellCount()
    // For example, 3 goes to 4 and 8 goes to 2; any value of 8 or more also goes back to 2.
    val next = if (h >= 8) 2 else h + 1 // cycles the height from 2 up to 8 cells
    items.add(MenuItem(stringResource(R.string.menu_height, h.toString()), "→ $next") { app.store.replaceTile(tile.copy(cells = next)) })
    // Configure only when the provider offers it and, from API 28, declares it reconfigurable.
    if (info?.configure != null && activity is MainActivity &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || info.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE != 0)
    ) items.add(MenuItem(stringResource(R.string.menu_configure)) { activity.configureWidget(tile.appWidgetId) {} })
    return items
}
