package com.syvefen.readerslauncher.widgets

import com.syvefen.readerslauncher.data.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lance la recherche d'une ville sur une coroutine IO et renvoie le lieu (ou null)
 *  au callback onResult. */
suspend fun WeatherRepo.chooseCityLookup(query: String, onResult: (Place?) -> Unit) {
    // Only the lookup runs on IO; onResult is called back on the caller's dispatcher.
    onResult(withContext(Dispatchers.IO) { searchPlace(query) })
}
