/*
 * Removes a lifecycle observer from its owner when a Compose effect is disposed, ending lifecycle
 * callbacks for that effect.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TasksSetupObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
