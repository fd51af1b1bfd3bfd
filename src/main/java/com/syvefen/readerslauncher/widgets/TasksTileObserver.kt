/*
 * Bumps a shared generation counter on each content change, giving any Compose code that reads it
 * a new value.
 */
package com.syvefen.readerslauncher.widgets

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableIntState

class TasksTileObserver(
    private val generation: MutableIntState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        generation.intValue++
    }
}
