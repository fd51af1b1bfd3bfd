/*
 * Draws the app picker row at an index, showing its label and marking it selected when its package
 * name equals what calendarSetupChosenApp reads from the shared state.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvefen.readerslauncher.ui.TextRow

// Row content for the app picker list: each item is (package name, label).
internal class PairItemContent(private val items: List<Pair<String, String>>, private val chosenApp: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val packageName = item.first
        val label = item.second
        // The choose action is remembered per package name.
        TextRow(text = label, selected = packageName == calendarSetupChosenApp(chosenApp), onClick = remember(packageName) { ChooseAppAction(packageName, chosenApp) })
    }
}
