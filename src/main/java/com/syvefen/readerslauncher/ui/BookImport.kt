/*
 * Runs a slot's book import on the IO dispatcher, then clears the importing flag and sets the
 * error flag when the result failed.
 */
package com.syvefen.readerslauncher.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syvefen.readerslauncher.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBook(
    app: App,
    slotIndex: Int,
    uri: Uri,
    importing: MutableState<Boolean>,
    importError: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) {
        app.books.importInto(slotIndex, uri)
    }
    importing.value = false
    // If the coroutine is cancelled, neither flag is updated.
    importError.value = result.isFailure
}
