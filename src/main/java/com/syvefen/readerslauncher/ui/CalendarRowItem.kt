/*
 * A composable function object usable directly as lazy-list item content; it ignores its
 * LazyItemScope and draws a single localized TextRow.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.R

/** Picker row that replaces the current screen with the calendar widget setup. */
internal class CalendarRowItem(
    private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextRow(
            stringResource(R.string.widget_calendar),
            onClick = remember(nav) {
                    {
                        nav.replace(Screen.CalendarSetup())
                    }
                },
            secondary = stringResource(R.string.widget_calendar_desc),
        )
    }
}
