/*
 * Click action that adds a calendar's id to the selected set, or removes the id if the set already
 * contains it.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.MutableState

internal class ToggleCalendarAction(
    private val c: CalendarInfo,
    private val selected: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set each time, so the state's value changes and anything reading it
        // recomposes.
        selected.value = if (selected.value.contains(c.id)) selected.value - c.id else selected.value + c.id
    }
}
