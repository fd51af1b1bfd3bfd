/*
 * Draws the calendar row at an index, showing name and account and marking it selected when the
 * set calendarSetupSelectedIds returns for the shared state contains its id.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvefen.readerslauncher.ui.TextRow

// Row content for the calendar list; tapping a row toggles the calendar's selection.
internal class CalendarItemContent(private val items: List<CalendarInfo>, private val selected: MutableState<Set<Long>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val calendar = items[index]
        // remember is keyed on calendar, so the toggle action is rebuilt only when that row's item
        // changes.
        TextRow(text = calendar.name, selected = calendarSetupSelectedIds(selected).contains(calendar.id), secondary = calendar.account, onClick = remember(calendar) { ToggleCalendarAction(calendar, selected) })
    }
}
