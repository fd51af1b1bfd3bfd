/*
 * Wraps a call to homeContent in a function object of type (Composer, Int) -> Unit. The
 * constructor captures every argument, and invoke passes them on together with the composer and
 * changed flags it receives.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.Composer
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Tile

class HomeContentLambda(
    val tile: Tile,
    val app: App,
    val state: HomeState,
    val nav: Nav,
    val onTap: () -> Unit,
    val onLongPress: (Tile) -> Unit,
    val onDismiss: (Tile) -> Unit,
    val onAction: (Tile, String) -> Unit,
    val enabled: Boolean,
    val onChange: (String?) -> Unit,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) = homeContent(tile, app, state, nav, onTap, onLongPress, onDismiss, onAction, enabled, onChange, index, count, composer, changed)
}
