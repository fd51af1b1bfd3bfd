/*
 * A function object for the book picker's result that holds the scope, import flags, app and slot.
 * Each picked Uri, which may be null, is passed with them to onBookUriPicked.
 */
package com.syvefen.readerslauncher.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syvefen.readerslauncher.App
import kotlinx.coroutines.CoroutineScope

internal class BookPickerCallback(
    private val scope: CoroutineScope,
    private val importing: MutableState<Boolean>,
    private val importError: MutableState<Boolean>,
    private val app: App,
    private val slotIndex: Int
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        onBookUriPicked(
            scope = scope,
            importing = importing,
            importError = importError,
            app = app,
            slotIndex = slotIndex,
            uri = uri
        )
    }
}
