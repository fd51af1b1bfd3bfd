/*
 * Shows the widget picker as a composable: a title with a back action above a lazy list of fixed
 * intro, tip and link items, then a search field, then one tappable row per provider in the given
 * filtered list. The class is itself a composable function value holding everything the screen
 * needs, so its caller can build it once and invoke it like a lambda. The query and pendingBind
 * states belong to the caller. This class writes search text into query and reports pending binds
 * into pendingBind, but never filters the list itself.
 */
package com.syvefen.readerslauncher.ui

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import com.syvefen.readerslauncher.R

private class WidgetPickerScreenContent(
    private val nav: Nav,
    private val app: App,
    private val context: Context,
    private val activity: MainActivity,
    private val filtered: List<ProviderRow>,
    private val typography: ReaderTypography,
    private val cellDp: Float,
    private val bindLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val pendingBind: androidx.compose.runtime.MutableState<Pair<Int, AppWidgetProviderInfo>>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize(),
        ) {
            // remember(nav) keeps the same back callback across recompositions while nav stays the
            // same, so ScreenTitle does not get a new lambda on every pass.
            ScreenTitle(stringResource(R.string.menu_add_widget), remember(nav) { { nav.pop() } })
            // weight(1f) gives the list whatever height the title leaves, so the list scrolls
            // inside the column instead of pushing past the screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                buildWidgetList(this, filtered)
            }
        }
    }

    private fun buildWidgetList(
        scope: androidx.compose.foundation.lazy.LazyListScope,
        list: List<ProviderRow>,
    ) {
        // Each fixed block is its own lazy item, so blocks scrolled off screen are not composed.
        scope.item { Spacer(Modifier.height(12.dp)) }
        scope.item { WidgetPickerSettingsIntro(app, nav) }
        scope.item { WidgetPickerRows(app, context, activity, nav) }
        scope.item { DefaultClockWidgetNotice(app, nav) }
        scope.item { ResizeTipRows(app, nav) }
        scope.item { SystemFontWidgetSection(app, nav) }
        scope.item { FontDrawerPreviewRows(app, nav) }
        scope.item { SystemFontWidgetSizeHint(app, nav) }
        scope.item { ResizeWidgetTipRows(app, nav) }
        scope.item { AppShortcutWidgetRow(app, nav) }
        scope.item { FolderWidgetRow(app, nav) }
        scope.item { WidgetSettingsLink(nav) }
        scope.item { WidgetLayoutLink(nav) }
        scope.item { WidgetHelpLink(nav) }
        scope.item {
            Spacer(Modifier.height(16.dp))
        }
        scope.item { Spacer(Modifier.height(8.dp)) }
        // Typing only updates query. Any change in the rows below comes from the caller passing a
        // new filtered list.
        scope.item {
            SearchField(
                value = query.value,
                onValueChange = { query.value = it },
            )
        }
        // The key joins the provider's flattened component name with the profile's hash. The same
        // provider installed under two profiles therefore gets two different keys. Lazy list keys
        // must be unique, so the list must not hold two rows with the same provider and profile.
        scope.items(
            count = list.size,
            key = { i ->
                val row = list[i]
                row.info.provider.flattenToString() + row.info.getProfile().hashCode()
            },
        ) { i ->
            val row = list[i]
            TextRow(
                text = row.widgetLabel,
                sub = row.appLabel,
                textSize = typography.title,
                onClick =
                    remember(app, activity, context, cellDp, nav, bindLauncher, row) {
                        {
                            // Any id and provider pair that addWidgetFromPicker reports is stored
                            // in pendingBind, where code holding that state can read it later.
                            addWidgetFromPicker(
                                row = row,
                                app = app,
                                activity = activity,
                                context = context,
                                cellDp = cellDp,
                                nav = nav,
                                bindLauncher = bindLauncher,
                                onPendingBind = { pendingBind.value = it },
                            )
                        }
                    },
            )
        }
    }
}
