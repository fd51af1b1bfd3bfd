/*
 * A composable function object usable as lazy-list item content; its click runs three steps in
 * order: store a new WeatherTile, pass the possibly null activity to WeatherRepo's location
 * permission request, then pop navigation.
 */
package com.syvefen.readerslauncher.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.MainActivity
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.widgets.WeatherRepo

/** Picker row that adds a weather tile, asks for location permission and goes back. */
internal class WeatherRowItem(
    private val app: App,
    private val context: Context,
    private val activity: MainActivity?,
    private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextRow(
            stringResource(R.string.widget_weather),
            onClick = remember(app, context, activity, nav) {
                    {
                        // The tile is stored before the permission request is made.
                        app.store.addTile(WeatherTile())
                        WeatherRepo.get(context).requestLocationPermission(activity)
                        nav.pop()
                    }
                },
            secondary = stringResource(R.string.widget_weather_desc),
        )
    }
}
