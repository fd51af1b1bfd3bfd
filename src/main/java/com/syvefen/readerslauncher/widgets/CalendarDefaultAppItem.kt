/*
 * Shows the row for the system default calendar app. The row is marked selected while the shared
 * chosen-app state is empty, and tapping it sets that state back to empty.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.TextRow

internal class CalendarDefaultAppItem(private val chosenApp: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val defaultAppLabel: String = stringResource(R.string.calendar_app_default)
        // An empty package means the system default calendar app
        val selected: Boolean = chosenApp.value == ""
        // Remembered with no keys, so one lambda is kept for as long as this item stays in the
        // composition.
        val onClick: () -> Unit = remember { { chosenApp.value = "" } }
        TextRow(
            text = defaultAppLabel,
            selected = selected,
            onClick = onClick
        )
    }
}
