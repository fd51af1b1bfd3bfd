/*
 * Unregisters a tasks content observer from its resolver when a Compose effect is disposed.
 */
package com.syvefen.readerslauncher.widgets

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ContentObserverDisposable(
    private val scope: DisposableEffectScope,
    private val resolver: ContentResolver,
    private val observer: TasksTileObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from unregistering is swallowed, so disposal never throws.
        runCatching { resolver.unregisterContentObserver(observer) }
    }
}
