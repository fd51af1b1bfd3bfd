/*
 * Wires home-screen double-tap and long-press: a double tap flips the theme only when the setting
 * allows it, and a long press resets the shared menu state to Empty.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.Settings

/** Double-tap toggles the theme (when enabled); long-press closes any open menu. */
internal suspend fun PointerInputScope.homeTapGestures(
    tick: () -> Unit,
    app: App,
    systemDark: Boolean,
    settings: State<Settings>,
    menu: HomeUi,
) {
    // settings.value is read inside each callback, so a changed setting applies without restarting
    // tap detection.
    detectTapGestures(
        onDoubleTap = {
            if (settings.value.doubleTapTheme) {
                tick()
                app.prefs.toggleTheme(systemDark)
            }
        },
        onLongPress = {
            tick()
            menu.value = HomeMenu.Empty
        },
    )
}
