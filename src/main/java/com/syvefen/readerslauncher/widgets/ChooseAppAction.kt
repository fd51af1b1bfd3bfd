/*
 * Click action that stores the given package as the chosen calendar app in shared state.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.MutableState

internal class ChooseAppAction(
    private val pkg: String,
    private val chosenApp: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        chosenApp.value = pkg
    }
}
