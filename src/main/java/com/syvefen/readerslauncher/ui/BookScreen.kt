package com.syvefen.readerslauncher.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvefen.readerslauncher.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BookScreen(nav: Nav, app: App, slot: Int) {}

/** A book file chosen for slot [slotIndex]: imports it; no file, nothing happens. */
internal fun onBookUriPicked(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    importError: MutableState<Boolean>,
    app: App,
    slotIndex: Int,
    uri: Uri?,
) {
    if (uri == null) return
    importing.value = true
    scope.launch { importBook(app, slotIndex, uri, importing, importError) }
}
