package com.syvefen.readerslauncher.widgets

import com.syvefen.readerslauncher.data.Place
import com.syvefen.readerslauncher.net.Http
import java.net.URLEncoder
import java.util.Locale

/** Cherche une ville par son nom (géocodage) et renvoie son lieu, ou null si introuvable
 *  ou en cas d'échec. */
fun WeatherRepo.searchPlace(query: String): Place? = runCatching {
    // The query is URL-encoded so spaces and accents survive; count=1 keeps only the best match,
    // named in the device language.
    val url = "https://geocoding-api.open-meteo.com/v1/search" +
        "?name=${URLEncoder.encode(query, "UTF-8")}&count=1&language=${Locale.getDefault().language}"
    // An empty result list gives null, and any network or parse exception also ends as null
    // through runCatching.
    json.decodeFromString(WeatherRepo.GeoResponse.serializer(), Http.get(url)).results.firstOrNull()
        ?.let { Place(it.name, it.latitude, it.longitude) }
}.getOrNull()
